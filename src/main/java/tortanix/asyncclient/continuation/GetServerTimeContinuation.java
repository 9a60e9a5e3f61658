package tortanix.asyncclient.continuation;

/**
 * Success carries the server time and an interaction id.
 */
public interface GetServerTimeContinuation extends ChessContinuation {
	void onSuccess(long serverTime, long interactionId);
}
