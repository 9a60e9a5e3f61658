/*
 * Generates moves for a piece from its direction vectors and leaves special moves to the
 * addLegalMoves hook. Along each vector it steps from the source and adds a quiet move for each
 * empty square. It stops at a piece or the board edge, or after one square for one-step pieces,
 * and adds a capture when the blocker is the opponent's.
 */
package tortenor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for all the pieces.
 */
public abstract class PieceBase {
    private final ChessConstants.Piece pieceType;
    private final byte[][] moveVector;
    private final boolean oneStep;

    public PieceBase(ChessConstants.Piece pieceType, byte[][] moveVector, boolean oneStep) {
        this.pieceType = pieceType;
        this.moveVector = moveVector;
        this.oneStep = oneStep;
    }

    public List<LegalMove> generateLegalMoves(Square source, ChessBoard board) {
        assert source != null;
        assert board != null;
        byte piece = board.getPieceAt(source);
        ChessConstants.Color color = ChessConstants.getColor(piece);
        List<LegalMove> ret = new ArrayList<>();
        // generate all legal moves by carrying over my moveVector over to the source square
        for (byte[] vector : moveVector) {
            if (Square.isValidSquare((byte) (source.getFile() + vector[0]), (byte) (source.getRank() + vector[1]))) {
                Square newSq = Square.at((byte) (source.getFile() + vector[0]), (byte) (source.getRank() + vector[1]));
                byte newSqPiece = board.getPieceAt(newSq);
                while (newSqPiece == ChessConstants.EMPTY) {
                    ret.add(new LegalMove(pieceType, color, source, newSq, false, false, false));
                    // Example: a sliding piece on a1 with vector (1,0), b1 to g1 empty and an
                    // opposing piece on h1 gives quiet moves to b1..g1 and a capture on h1.
                    if (oneStep || !Square.isValidSquare((byte) (newSq.getFile() + vector[0]), (byte) (newSq.getRank() + vector[1]))) {
                        break;
                    }
                    newSq = Square.at((byte) (newSq.getFile() + vector[0]), (byte) (newSq.getRank() + vector[1]));
                    newSqPiece = board.getPieceAt(newSq);
                }
                // After the loop newSq is either the blocker or the last empty square, so the
                // EMPTY test keeps edge squares from becoming captures; own pieces add nothing.
                if (newSqPiece != ChessConstants.EMPTY && ChessConstants.getColor(newSqPiece) != color) {
                    ret.add(new LegalMove(pieceType, color, source, newSq, false, true, false));
                }
            }
        }
        addLegalMoves(source, board, ret);
        return ret;
    }

    protected void addLegalMoves(Square source, ChessBoard board, List<LegalMove> ret) {}
}
