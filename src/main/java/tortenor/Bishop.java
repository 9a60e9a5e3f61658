/*
 * Supplies one shared bishop, giving PieceBase the four diagonal vectors and false, as Queen and
 * Rook also pass.
 */
package tortenor;

public class Bishop extends PieceBase {
    /**
     * Slides along the four diagonals.
     */
    private static final byte moveVector[][] = new byte[][] {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    /**
     * Declared after moveVector, so static initialization sets the array before this constructor
     * reads it.
     */
    private static final Bishop instance = new Bishop();

    public static PieceBase instance() {
        return instance;
    }

    private Bishop() {
        super(ChessConstants.Piece.BISHOP, moveVector, false);
    }
}
