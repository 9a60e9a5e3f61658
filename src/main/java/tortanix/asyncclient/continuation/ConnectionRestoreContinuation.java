/*
 * Outcomes of restoring a connection; unlike the others, it inherits no failure methods.
 */
package tortanix.asyncclient.continuation;

public interface ConnectionRestoreContinuation {
	void onRestored(long myTime, long opponentTime);

	void onConnectionFailure();

	void onStopped();
}
