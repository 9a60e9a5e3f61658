/*
 * Callbacks an activity provides for moves, promotion and captured-piece display.
 */
package tortanix.client;

public interface ChessActivitySupport {
    boolean canMakeMove(String move);

    void makeMove(String move);

    void showPromotionDialog();

    void updateCapturedPieces();
}
