/*
 * Supplies one shared rook, giving PieceBase the four file and rank vectors and false, as Bishop
 * and Queen pass.
 */
package tortenor;

public class Rook extends PieceBase {
    /**
     * Slides along files and ranks.
     */
    private static final byte moveVector[][] = new byte[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Declared after moveVector, so the array is set before this constructor reads it.
     */
    private static final Rook instance = new Rook();

    public static PieceBase instance() {
        return instance;
    }

    private Rook() {
        super(ChessConstants.Piece.ROOK, moveVector, false);
    }
}
