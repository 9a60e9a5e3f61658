/*
 * Holds the twelve piece images, six kinds in two colours, that make up one chess piece set, all
 * read from image files under a shared base path. Loading is left to subclasses: they can build
 * each image with loadPiece and store it through the package-private setters, while other classes
 * read the images through the public getters. Every getter returns null until load has filled that
 * piece, and recycle expects all twelve to be filled.
 */
package tortanix.client;

import android.content.Context;

import java.io.IOException;

public abstract class BasePieceSet {
    /**
     * Directory prefix for every image path, without a trailing slash; loadPiece inserts the
     * separator itself.
     */
    private final String basePath;

    /**
     * All twelve piece fields stay null until a subclass stores a loaded image through the
     * matching setter.
     */
    private PieceUI whitePawn;
    private PieceUI blackPawn;
    private PieceUI blackRook;
    private PieceUI whiteRook;
    private PieceUI whiteQueen;
    private PieceUI blackQueen;
    private PieceUI blackKing;
    private PieceUI whiteKing;
    private PieceUI whiteBishop;
    private PieceUI blackBishop;
    private PieceUI blackKnight;
    private PieceUI whiteKnight;

    /**
     * Package-private, so only subclasses in this package can be created; the assert checks only
     * when assertions are enabled.
     */
    BasePieceSet(String basePath) {
        assert basePath != null;
        this.basePath = basePath;
    }
    
    /**
     * Loads a single chess piece image from the set's base path.
     * @param context application context
     * @param pieceName file name of the piece image without extension
     * @throws IOException thrown if resource cannot be accessed
     * @return the loaded piece
     */
    protected PieceUI loadPiece(Context context, String pieceName) throws IOException {
        // Builds "<basePath>/<pieceName>.png", for example basePath "pieces/classic" and pieceName
        // "wk" give "pieces/classic/wk.png"; any IOException from PieceUI passes to the caller.
        return new PieceUI(context, String.format("%s/%s.png", basePath, pieceName));
    }
    
    /**
     * Loads chess pieces in the set.
     * @param context application context
     * @throws IOException thrown if resource cannot be accessed
     */
    abstract public void load(Context context) throws IOException;
    
    public PieceUI getWhitePawn() {
        return whitePawn;
    }

    /**
     * Setters are package-private, so only code in this package can fill or replace the set's
     * images.
     */
    void setWhitePawn(PieceUI whitePawn) {
        this.whitePawn = whitePawn;
    }

    public PieceUI getBlackPawn() {
        return blackPawn;
    }

    void setBlackPawn(PieceUI blackPawn) {
        this.blackPawn = blackPawn;
    }

    public PieceUI getBlackRook() {
        return blackRook;
    }

    void setBlackRook(PieceUI blackRook) {
        this.blackRook = blackRook;
    }

    public PieceUI getWhiteRook() {
        return whiteRook;
    }

    void setWhiteRook(PieceUI whiteRook) {
        this.whiteRook = whiteRook;
    }

    public PieceUI getWhiteQueen() {
        return whiteQueen;
    }

    void setWhiteQueen(PieceUI whiteQueen) {
        this.whiteQueen = whiteQueen;
    }

    public PieceUI getBlackQueen() {
        return blackQueen;
    }

    void setBlackQueen(PieceUI blackQueen) {
        this.blackQueen = blackQueen;
    }

    public PieceUI getBlackKing() {
        return blackKing;
    }

    void setBlackKing(PieceUI blackKing) {
        this.blackKing = blackKing;
    }

    public PieceUI getWhiteKing() {
        return whiteKing;
    }

    void setWhiteKing(PieceUI whiteKing) {
        this.whiteKing = whiteKing;
    }

    public PieceUI getWhiteBishop() {
        return whiteBishop;
    }

    void setWhiteBishop(PieceUI whiteBishop) {
        this.whiteBishop = whiteBishop;
    }

    public PieceUI getBlackBishop() {
        return blackBishop;
    }

    void setBlackBishop(PieceUI blackBishop) {
        this.blackBishop = blackBishop;
    }

    public PieceUI getBlackKnight() {
        return blackKnight;
    }

    void setBlackKnight(PieceUI blackKnight) {
        this.blackKnight = blackKnight;
    }

    public PieceUI getWhiteKnight() {
        return whiteKnight;
    }

    void setWhiteKnight(PieceUI whiteKnight) {
        this.whiteKnight = whiteKnight;
    }

    /**
     * Recycle resources of chess pieces in the set.
     */
    public void recycle() {
        // Recycles in field order; if any piece was never set, a NullPointerException stops the
        // loop part way, leaving the earlier pieces already recycled.
        whitePawn.recycle();
        blackPawn.recycle();
        blackRook.recycle();
        whiteRook.recycle();
        whiteQueen.recycle();
        blackQueen.recycle();
        blackKing.recycle();
        whiteKing.recycle();
        whiteBishop.recycle();
        blackBishop.recycle();
        blackKnight.recycle();
        whiteKnight.recycle();
    }
}
