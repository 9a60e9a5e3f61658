package tortanix.asyncclient.continuation;

/**
 * Success carries both players' server times.
 */
public interface GetServerTimeContinuation extends ChessContinuation {
	void onSuccess(long myTime, long opponentTime);
}
