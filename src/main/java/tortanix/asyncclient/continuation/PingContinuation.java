package tortanix.asyncclient.continuation;

/**
 * Called with the ping's round trip in milliseconds.
 */
public interface PingContinuation extends ChessContinuation {
	void onPing(final long latency);
}
