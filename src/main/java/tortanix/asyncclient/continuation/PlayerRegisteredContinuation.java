/*
 * Signals successful player registration, or a failure through the inherited methods.
 */
package tortanix.asyncclient.continuation;

public interface PlayerRegisteredContinuation extends ChessContinuation {
	public void onSuccess();
}
