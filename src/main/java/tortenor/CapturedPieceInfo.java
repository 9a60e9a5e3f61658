/*
 * Tallies captured pieces by color and kind: capturePiece adds one to the counter matching a piece
 * code, and the getters read the totals back. White and black are counted separately, so a
 * captured white rook and a captured black rook each raise a different field.
 */
package tortenor;

import java.io.Serializable;

public class CapturedPieceInfo implements Serializable {

    /**
     * Each counter starts at zero and, through capturePiece, only grows; nothing here resets it.
     */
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
     * Example: capturing two black pawns leaves blackPawns at 2 and every other counter unchanged.
     */
    void capturePiece(byte piece)
    {
        // kings can never be captured, so they are rejected like any unknown piece
        switch (piece)
        {
            case ChessConstants.WHITE_QUEEN:
                whiteQueens++;
                break;
            case ChessConstants.WHITE_ROOK:
                whiteRooks++;
                break;
            case ChessConstants.WHITE_BISHOP:
                whiteBishops++;
                break;
            case ChessConstants.WHITE_KNIGHT:
                whiteKnights++;
                break;
            case ChessConstants.WHITE_PAWN:
                whitePawns++;
                break;

            case ChessConstants.BLACK_QUEEN:
                blackQueens++;
                break;
            case ChessConstants.BLACK_ROOK:
                blackRooks++;
                break;
            case ChessConstants.BLACK_BISHOP:
                blackBishops++;
                break;
            case ChessConstants.BLACK_KNIGHT:
                blackKnights++;
                break;
            case ChessConstants.BLACK_PAWN:
                blackPawns++;
                break;

            // Any code other than the ten listed pieces throws here before a counter changes, so a
            // rejected piece leaves the tallies as they were.
            default:
                throw new IllegalArgumentException("piece");
        }

    }

    /**
     * Each getter returns the count as it stands at the time of the call.
     */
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
