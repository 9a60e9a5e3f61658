/*
 * Outcomes after a move: delivery, timer lag, game end with result, or the opponent's move with
 * their time.
 */
package tortanix.asyncclient.continuation;

public interface MakeMoveContinuation extends ChessContinuation {
	void onMoveDelivered() throws Exception;

	void onTimerLag(long lag) throws Exception;

	void onGameEnded(String move, String gameResult, String gameEnd) throws Exception;

	void onMove(String move, long opponentTime) throws Exception;
}
