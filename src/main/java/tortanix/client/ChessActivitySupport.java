package tortanix.client;

/**
 * Callbacks from the board to its host. Moves pass as strings.
 */
public interface ChessActivitySupport {
    boolean canMakeMove(String string);

    void makeMove(String string);

    void showPromotionDialog();

    void updateCapturedPieces();
}
