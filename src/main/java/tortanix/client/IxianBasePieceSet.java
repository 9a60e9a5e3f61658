package tortanix.client;

import android.content.Context;

import java.io.IOException;

public class IxianBasePieceSet extends BasePieceSet {

    /**
     * Creates a piece set whose images are read from chesspieces/&lt;dir&gt;/&lt;size&gt;.
     * 
     * @param dir
     *            Name of the directory containing the individual piece images.
     * @param size
     *            Size of the piece images.
     */
    public IxianBasePieceSet(String dir, int size) {
        // The folder path is built from its parts; dir "alpha" with size 60 gives
        // "chesspieces/alpha/60". The asserts follow because the super call must come first.
        super(String.format("chesspieces/%s/%d", dir, size));
        
        assert dir != null;
        assert size > 0;
    }

    /**
     * Loads all 12 pieces of this piece set.
     */
    @Override
    public void load(Context context) throws IOException {
        // Each name is colour letter plus piece letter, matching the setter. If one image fails,
        // an IOException ends loading, with earlier pieces already set.
        setWhitePawn(loadPiece(context, "wp"));
        setBlackPawn(loadPiece(context, "bp"));
        setBlackRook(loadPiece(context, "br"));
        setWhiteRook(loadPiece(context, "wr"));
        setWhiteQueen(loadPiece(context, "wq"));
        setBlackQueen(loadPiece(context, "bq"));
        setBlackKing(loadPiece(context, "bk"));
        setWhiteKing(loadPiece(context, "wk"));
        setWhiteBishop(loadPiece(context, "wb"));
        setBlackBishop(loadPiece(context, "bb"));
        setBlackKnight(loadPiece(context, "bn"));
        setWhiteKnight(loadPiece(context, "wn"));
    }

}
