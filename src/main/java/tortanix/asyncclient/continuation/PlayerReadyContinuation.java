/*
 * Signals readiness; onReady may throw, unlike the inherited failure callbacks.
 */
package tortanix.asyncclient.continuation;

public interface PlayerReadyContinuation extends ChessContinuation {
	void onReady() throws Exception;
}
