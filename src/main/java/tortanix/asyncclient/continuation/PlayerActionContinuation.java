/*
 * Signals that a player action completed, or reports a failure through the inherited methods.
 */
package tortanix.asyncclient.continuation;

public interface PlayerActionContinuation extends ChessContinuation {
	public void onCompleted();
}
