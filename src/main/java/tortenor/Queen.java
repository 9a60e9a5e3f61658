/*
 * Supplies one shared queen, giving PieceBase the rook and bishop directions together and false,
 * as Bishop and Rook also pass.
 */
package tortenor;

public class Queen extends PieceBase {
    /**
     * Slides along files, ranks and diagonals.
     */
    private static final byte moveVector[][] = new byte[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    /**
     * Declared after moveVector, so static initialization sets the array before this constructor
     * reads it.
     */
    private static final Queen instance = new Queen();

    public static PieceBase instance() {
        return instance;
    }

    private Queen() {
        super(ChessConstants.Piece.QUEEN, moveVector, false);
    }
}
