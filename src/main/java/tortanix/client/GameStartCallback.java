/*
 * Declares one callback for an implementer to be told that starting a game was cancelled.
 */
package tortanix.client;

public interface GameStartCallback {

    void onGameStartCancelled();
}
