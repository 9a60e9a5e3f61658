package tortenor;

import java.io.Serializable;

/**
 * Tally of captured pieces by colour and type. The white counters count white pieces taken off the
 * board, and the black counters count black pieces.
 */
public class CapturedPieceInfo implements Serializable {

    int whiteQueens;
    int blackQueens;
    int whiteRooks;
    int blackRooks;
    int whiteBishops;
    int blackBishops;
    int whiteKnights;
    int blackKnights;
    int whitePawns;
    int blackPawns;

    /**
     * Piece codes are the same as in ChessBoard: even codes are white and odd codes are black,
     * from 3 to 12. Any other code, including 0 for an empty square, throws
     * IllegalArgumentException and leaves every count unchanged.
     */
    void capturePiece(byte piece)
    {
        // kings can never be captured, so they are rejected like any unknown piece
        switch (piece)
        {
            case 10: // white queen
                whiteQueens++;
                break;
            case 4: // white rook
                whiteRooks++;
                break;
            case 8: // white bishop
                whiteBishops++;
                break;
            case 6: // white knight
                whiteKnights++;
                break;
            case 12: // white pawn
                whitePawns++;
                break;

            case 9: // black queen
                blackQueens++;
                break;
            case 3: // black rook
                blackRooks++;
                break;
            case 7: // black bishop
                blackBishops++;
                break;
            case 5: // black knight
                blackKnights++;
                break;
            case 11: // black pawn
                blackPawns++;
                break;

            default:
                throw new IllegalArgumentException("piece");
        }

    }

    public int getWhiteBishops() {
        return whiteBishops;
    }

    public int getBlackBishops() {
        return blackBishops;
    }

    public int getWhiteKnights() {
        return whiteKnights;
    }

    public int getBlackKnights() {
        return blackKnights;
    }

    public int getWhitePawns() {
        return whitePawns;
    }

    public int getBlackPawns() {
        return blackPawns;
    }

    public int getWhiteQueens() {
        return whiteQueens;
    }

    public int getBlackQueens() {
        return blackQueens;
    }

    public int getWhiteRooks() {
        return whiteRooks;
    }

    public int getBlackRooks() {
        return blackRooks;
    }
}
