/*
 * Two failure callbacks, by message text or Throwable, that most continuations here inherit.
 */
package tortanix.asyncclient.continuation;

public interface ChessContinuation {

	void onFailure(String error);

	void onFailure(Throwable t);

}
