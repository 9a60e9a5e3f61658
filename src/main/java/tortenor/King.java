package tortenor;

public class King extends PieceBase {
    /**
     * One step in every direction. Castling is added by ChessGame, not here.
     */
    private static final byte moveVector[][] = new byte[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    /**
     * Single shared instance. Nothing in the class depends on a particular board.
     */
    private static final King instance = new King();

    public static PieceBase instance() {
        return instance;
    }

    private King() {
        super(ChessConstants.Piece.KING, moveVector, true);
    }
}
