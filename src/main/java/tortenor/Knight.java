package tortenor;

public class Knight extends PieceBase {
    /**
     * The eight jumps of two squares one way and one the other.
     */
    private static final byte moveVector[][] = new byte[][] {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    /**
     * Single shared instance. Nothing in the class depends on a particular board.
     */
    private static final Knight instance = new Knight();

    public static PieceBase instance() {
        return instance;
    }

    private Knight() {
        super(ChessConstants.Piece.KNIGHT, moveVector, true);
    }
}
