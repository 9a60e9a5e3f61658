/*
 * Generates pawn moves, all of them in the addLegalMoves hook, because the empty move vector gives
 * PieceBase's generic loop nothing to walk. Ranks are zero-based. White moves in direction +1 from
 * start rank 1, marks promotion when moving from rank 6 and may capture en passant from rank 4.
 * Black mirrors this with 6, 1, -1 and rank 3. One shared instance is exposed through instance().
 */
package tortenor;

import java.util.List;

public class Pawn extends PieceBase {
    /**
     * Empty, so PieceBase adds no moves before calling addLegalMoves.
     */
    private static final byte moveVector[][] = new byte[][] {};
    private static final Pawn instance = new Pawn();

    public static PieceBase instance() {
        return instance;
    }

    private Pawn() {
        super(ChessConstants.Piece.PAWN, moveVector, true);
    }

    @Override
    protected void addLegalMoves(Square source, ChessBoard board, List<LegalMove> ret) {
        byte piece = board.getPieceAt(source);
        assert(piece != ChessConstants.EMPTY);
        ChessConstants.Color color = ChessConstants.getColor(piece);
        if (color == ChessConstants.Color.WHITE) {
            // Example: a white pawn on e2 (file 4, rank 1) is on startRank and may go to e3 and
            // e4; on e5 (rank 4) it may also try en passant.
            genLegalMoves(color, source, board, ret, 1, 6, 1, source.getRank() == 4);
        } else {
            genLegalMoves(color, source, board, ret, 6, 1, -1, source.getRank() == 3);
        }
    }

    private void genLegalMoves(ChessConstants.Color color,
                               Square source,
                               ChessBoard board,
                               List<LegalMove> ret,
                               int startRank,
                               int promotionRank,
                               int direction,
                               boolean canEnpassant) {
        // True when the pawn stands one rank before the last, e.g. index 6 for white; it marks
        // single pushes and captures, never the double step.
        boolean promotion = false;
        if (source.getRank() == promotionRank) {
            promotion = true;
        }
        // Every move lies inside this test, so a pawn with no rank ahead of it gets no moves.
        if (Square.isValidSquare(source.getFile(), (byte)(source.getRank() + direction))) {
            Square nextRank = Square.at(source.getFile(), (byte)(source.getRank() + direction));
            if (board.isEmptySquare(nextRank)) {
                ret.add(new LegalMove(ChessConstants.Piece.PAWN, color, source, nextRank, promotion, false, false));
                // Nested under the single push, so the double step needs both squares ahead to be
                // empty.
                if (source.getRank() == startRank &&
                        Square.isValidSquare(source.getFile(), (byte)(source.getRank() + direction * 2))) {
                    nextRank = Square.at(source.getFile(), (byte)(source.getRank() + direction * 2));
                    if (board.getPieceAt(nextRank) == ChessConstants.EMPTY) {
                        // Flagged canBeEnpassantCaptured so that this advance can be recognised
                        // for en passant.
                        ret.add(new LegalMove(ChessConstants.Piece.PAWN, color, source, nextRank, false, false, true));
                    }
                }
            }
            // Diagonal capture toward the lower file; only an opposing piece may be taken.
            if (Square.isValidSquare((byte)(source.getFile() - 1), (byte)(source.getRank() + direction))) {
                Square captureSq = Square.at((byte)(source.getFile() - 1), (byte)(source.getRank() + direction));
                byte capturedPiece = board.getPieceAt(captureSq);
                if (capturedPiece != ChessConstants.EMPTY) {
                    ChessConstants.Color captureColor = ChessConstants.getColor(capturedPiece);
                    if (captureColor != color) {
                        ret.add(new LegalMove(ChessConstants.Piece.PAWN, color, source, captureSq, promotion, true, false));
                    }
                }
            }
            if (Square.isValidSquare((byte)(source.getFile() + 1), (byte)(source.getRank() + direction))) {
                Square captureSq = Square.at((byte)(source.getFile() + 1), (byte)(source.getRank() + direction));
                byte capturedPiece = board.getPieceAt(captureSq);
                if (capturedPiece != ChessConstants.EMPTY) {
                    ChessConstants.Color captureColor = ChessConstants.getColor(capturedPiece);
                    if (captureColor != color) {
                        ret.add(new LegalMove(ChessConstants.Piece.PAWN, color, source, captureSq, promotion, true, false));
                    }
                }
            }
            // En passant needs a pawn beside the source on the same rank, which the board reports
            // as capturable on its file. The move lands diagonally ahead, not on the captured
            // pawn's square. Example: white on e5 (4,4) beside a black pawn on f5 lands on f6
            // (5,5).
            if (Square.isValidSquare((byte)(source.getFile() + 1), source.getRank())) {
                Square captureSq = Square.at((byte)(source.getFile() + 1), source.getRank());
                byte capturedPiece = board.getPieceAt(captureSq);
                if (canEnpassant &&
                        ChessConstants.isPawn(capturedPiece) &&
                        board.canOpponentPawnBeEnpassant(color, captureSq.getFile())) {
                    ChessConstants.Color captureColor = ChessConstants.getColor(capturedPiece);
                    if (captureColor != color) {
                        ret.add(new LegalMove(ChessConstants.Piece.PAWN,
                                              color,
                                              source,
                                              Square.at((byte)(source.getFile() + 1), (byte)(source.getRank() + direction)),
                                              promotion,
                                              true,
                                              false));
                    }
                }
            }
            // Mirror of the case above toward the lower file, e.g. e5 beside d5 lands on d6.
            if (Square.isValidSquare((byte)(source.getFile() - 1), source.getRank())) {
                Square captureSq = Square.at((byte)(source.getFile() - 1), source.getRank());
                byte capturedPiece = board.getPieceAt(captureSq);
                if (canEnpassant &&
                        ChessConstants.isPawn(capturedPiece) &&
                        board.canOpponentPawnBeEnpassant(color, captureSq.getFile())) {
                    ChessConstants.Color captureColor = ChessConstants.getColor(capturedPiece);
                    if (captureColor != color) {
                        ret.add(new LegalMove(ChessConstants.Piece.PAWN,
                                              color,
                                              source,
                                              Square.at((byte)(source.getFile() - 1), (byte)(source.getRank() + direction)),
                                              promotion,
                                              true,
                                              false));
                    }
                }
            }
        }
    }
}
