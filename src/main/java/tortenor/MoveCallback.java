/*
 * Single-method hook through which a ChessMove is handed to a listener.
 */
package tortenor;

public interface MoveCallback {
    void onMove(ChessMove move);
}
