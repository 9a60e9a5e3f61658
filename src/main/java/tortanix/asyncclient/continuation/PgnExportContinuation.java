/*
 * Receives exported PGN text, or a failure through the inherited methods.
 */
package tortanix.asyncclient.continuation;

public interface PgnExportContinuation extends ChessContinuation {
	public void onExported(String pgn);
}
