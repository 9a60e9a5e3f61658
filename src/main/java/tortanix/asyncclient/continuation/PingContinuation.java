package tortanix.asyncclient.continuation;

/**
 * Called with the request time of the ping.
 */
public interface PingContinuation extends ChessContinuation {
	void onPing(final long requestTime);
}
