/*
 * Called with the game's data once it starts, or with a failure.
 */
package tortanix.asyncclient.continuation;

import tortanix.asyncclient.model.ChessGameData;

public interface GameStartedContinuation extends ChessContinuation {
	void onStarted(ChessGameData gameData) throws Exception;
}
