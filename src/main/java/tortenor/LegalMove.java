/*
 * Holds one generated move: its piece, colour, start and end squares, and flags for capture,
 * promotion, double pawn step and castling. getChessMove turns it into a ChessMove. Pawn and
 * PieceBase build these with the seven-argument constructor, and the six-argument one is for
 * castling.
 */
package tortenor;

import java.io.Serializable;

/**
 * Represents a complete legal move (piece + board position)
 */
public class LegalMove implements Serializable {
    /**
     * Null for castling moves.
     */
    private ChessConstants.Piece piece;
    private final Square startPosition;
    private final Square square;
    private final boolean isCapture;
    private final boolean isPromotion;
    /**
     * Set true by Pawn only for a two-square advance.
     */
    private final boolean canBeEnpassantCaptured;
    private final ChessConstants.Color color;
    private boolean isCastleKingSide;
    private boolean isCastleQueenSide;


    /**
     * The piece argument is ignored and at least one castling flag must be set; the capture,
     * promotion and double-step flags are all false.
     */
    public LegalMove(ChessConstants.Piece piece, ChessConstants.Color color, Square startSq, Square endSq,
                     boolean castleKingSide, boolean castleQueenSide) {
        assert(color != null);
        assert(castleKingSide||castleQueenSide);
        this.color = color;
        this.isCastleKingSide = castleKingSide;
        this.isCastleQueenSide = castleQueenSide;
        this.startPosition = startSq;
        this.piece = null;
        this.square = endSq;
        this.isCapture = false;
        this.isPromotion = false;
        this.canBeEnpassantCaptured = false;
    }

    /**
     * Non-castling move; every object argument must be non-null, and both castling flags are
     * cleared.
     */
    public LegalMove(ChessConstants.Piece piece, ChessConstants.Color color, Square startPosition, Square square, boolean isPromotion,
                     boolean isCapture, boolean canBeEnpassantCaptured) {
        assert(piece != null);
        assert(startPosition != null);
        assert(square != null);
        assert(color != null);
        this.isCastleQueenSide = false;
        this.isCastleKingSide = false;
        this.color = color;
        this.startPosition = startPosition;
        this.piece = piece;
        this.square = square;
        this.isCapture = isCapture;
        this.isPromotion = isPromotion;
        this.canBeEnpassantCaptured = canBeEnpassantCaptured;
    }
    /**
     * Kingside is tested first, so a move with both castling flags yields "O-O". Other moves keep
     * piece, colour, squares and capture flag; the promotion and double-step flags are not passed
     * to ChessMove.
     */
    public ChessMove getChessMove()
    {
        if(this.isCastleKingSide)
        {
            return new ChessMove("O-O", this.color, ChessConstants.MoveFormat.LAN);
        }
        else if(this.isCastleQueenSide)
        {
            return new ChessMove("O-O-O", this.color, ChessConstants.MoveFormat.LAN);
        }
        else
        {
            return new ChessMove(piece, color, startPosition, square, isCapture);
        }
    }
    public ChessConstants.Piece getPiece() {
        return piece;
    }

    public Square getStartSquare() {
        return startPosition;
    }

    public Square getEndSquare() {
        return square;
    }

    public boolean isCapture() {
        return isCapture;
    }

    public boolean isPromotion() {
        return isPromotion;
    }

    public boolean isCanBeEnpassantCaptured() {
        return canBeEnpassantCaptured;
    }

    @Override
    public String toString() {
        return "LegalMove{" +
                "piece=" + piece +
                ", startPosition=" + startPosition +
                ", square=" + square +
                ", isCapture=" + isCapture +
                ", isPromotion=" + isPromotion +
                ", canBeEnpassantCaptured=" + canBeEnpassantCaptured +
                ", color=" + color +
                ", isCastleKingSide=" + isCastleKingSide +
                ", isCastleQueenSide=" + isCastleQueenSide +
                '}';
    }
}
