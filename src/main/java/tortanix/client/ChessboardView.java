/*
 * Renders a chess game as a square view and turns taps into moves. A first tap selects a piece of
 * the side to move and shows its legal targets. A second tap on a target asks ChessActivitySupport
 * for permission, then animates the piece, applies the move to the ChessGame and reports it; a
 * promotion waits for a dialog, whose answer comes back through promotionSelected. Moves from
 * elsewhere arrive as LAN strings through makeMoveForSide. Board squares (as the game stores them)
 * and view squares (as drawn) coexist, converted by getViewSquare and getBoardSquare, and
 * saveState and restoreState serialize this state in one fixed order.
 */
package tortanix.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import tortenor.ChessConstants;
import tortenor.ChessGame;
import tortenor.ChessMove;
import tortenor.LegalMove;
import tortenor.Square;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drawing, touch handling and move entry share the fields below. onDraw, onTouchEvent,
 * makeMoveForSide and promotionSelected are synchronized on the view, so a move made from another
 * thread cannot interleave with a tap or a redraw.
 */
public class ChessboardView extends View implements PromotionListener {
    /**
     * This is the game we show.
     */
    private ChessGame game;

    /**
     * Board square of the pawn being promoted, held while the promotion dialog is open;
     * promotionSquare holds the matching target as a view square.
     */
    private Square promotionSourceSquare;
    
    /**
     * Draws the look of the board, the animations of the pieces and the location of the pieces 
     * on the board.
     */
    private ChessboardLookFeel lookFeel;

    /**
     * Responsible for piece images.
     */
    private PieceManager pieceManager;

    /**
     * Contains all settings of this board. 
     */
    private ChessGameSettings settings;

    /**
     * List of legal moves for the selected square (can be captures or real moves).
     */
    private List<Square> currentLegalSquares;
    
    /**
     * Map of squares to the legal moves for those squares.
     */
    private Map<Square, LegalMove> currentLegalMoves;

    /**
     * The position of the piece that is currently selected.
     */
    private Square selectedSquare;

    /**
     * Position of the piece being animated.
     */
    private Square animationSourceSquare;

    /**
     * Target position of the piece being animated.
     */
    private Square animationTargetSquare;

    /**
     * Type of the piece being animated.
     */
    private byte animationPiece;

    /**
     * If true, we will show a toast message when we make a move on the chess board. Used for
     * debug purposes only.
     */
    private boolean debugShowMoveToast = false;

    /**
     * Current piece animation that is being displayed, if any.
     */
    private ChessPieceAnimation currentAnimation;
    
    /**
     * Called to do one of the following:
     * 1. Inform that we made a move.
     * 2. Ask whether we can make a move.
     * 3. Show the promotion dialog and update the captured pieces. 
     */
    private ChessActivitySupport chessActivitySupport;
    
    /**
     * Flag to detect the board orientation.
     */
    private boolean whiteBottom = false;

    /**
     * If player is promoting a pawn, this represents that promotion.
     */
    private LegalMove promotionMove;
    /**
     * View square of the promotion target, taken from currentLegalSquares, so promotionSelected
     * uses it directly as animation and last-move target and converts it only for
     * animationTargetSquare.
     */
    private Square promotionSquare;

    /**
     * Square (not board square, view square) last source square in last move.
     */
    private Square lastMoveSquareSrc;
    
    /**
     * Square (not board square, view square) last target square in last move.
     */    
    private Square lastMoveSquareDst;

    /**
     * True if input is enabled for this screen. Otherwise it is disabled.
     */
    private boolean inputEnabled = true;
    
    public ChessboardView(Context context) {
        super(context);
        init(context);
    }

    synchronized boolean isInputEnabled() {
        return this.inputEnabled;
    }

    /**
     * When false, onTouchEvent still consumes taps but ignores them; stopGame switches it off and
     * restoreState reloads it.
     */
    synchronized void enableInput(boolean onOff) {
        this.inputEnabled = onOff;
    }

    public ChessboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChessboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor ends here. The game built from a fixed string keeps game non-null, so
     * onDraw and canCancelGame work before setGame or restoreState supplies another. pieceManager
     * stays null until setPieceManager, and onDraw dereferences it for every occupied square, so
     * it must be set before the first draw.
     */
    public void init(Context context) {
        this.settings = new ChessGameSettings(context, this);
        this.lookFeel = new StandardLookFeel(context, settings);
        this.game = new ChessGame("rnbqkbnr");
    }
    
    public ChessGameSettings getSettings() {
        return settings;
    }

    public void setPieceManager(PieceManager pieceManger) {
        this.pieceManager = pieceManger;
    }    
    
    /**
     * Reads the fields back in exactly the order saveState wrote them; any change to the order or
     * count in one method must be mirrored in the other, or casts fail or values land in the wrong
     * fields.
     */
    public void restoreState(Bundle bundle) throws Exception {

        ByteArrayInputStream is = new ByteArrayInputStream(bundle.getByteArray("chessboardViewData"));
        ObjectInputStream ois = new ObjectInputStream(is);
        
        try {
            game = (ChessGame) ois.readObject();
            currentLegalSquares = (List<Square>) ois.readObject();
            currentLegalMoves = (Map<Square,LegalMove>) ois.readObject();
            animationSourceSquare = (Square) ois.readObject(); 
            animationTargetSquare = (Square) ois.readObject();            
            // animationPiece was autoboxed to Byte when written, so it is read back as a Byte and
            // unboxed.
            animationPiece = (Byte) ois.readObject();
            promotionSourceSquare = (Square)ois.readObject();
            promotionMove = (LegalMove) ois.readObject();
            promotionSquare = (Square) ois.readObject();
            whiteBottom = (Boolean) ois.readObject();
            lastMoveSquareSrc = (Square) ois.readObject();
            lastMoveSquareDst = (Square) ois.readObject();
            inputEnabled = (Boolean) ois.readObject();
            selectedSquare = (Square) ois.readObject();
            // Only a selection comes back as an animation: if a piece was selected, its select
            // animation is rebuilt on the UI thread from the restored animationPiece, while a move
            // animation in progress is not recreated.
            if (selectedSquare != null) {
                post(new Runnable() {public void run() {
                    currentAnimation = lookFeel.createSelectAnimation(ChessboardView.this, selectedSquare, pieceManager.getPieceUI(animationPiece));                    
                }});
            }
        } finally {
            // Close failures are swallowed so they cannot hide an exception thrown while reading.
            try {
                ois.close();
            } catch (Exception closex) {
            }
            try {
                is.close();
            } catch (Exception closex) {
            }
        }
    }

    /**
     * Serializes fourteen values into one byte array stored under chessboardViewData; primitives
     * are autoboxed, and every object written, including ChessGame, Square and LegalMove, must be
     * Serializable or writeObject throws.
     */
    public Bundle saveState() throws Exception {        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(os);

        Bundle bundle;
        try {
            bundle = new Bundle();
            oos.writeObject(game);
            oos.writeObject(currentLegalSquares);
            oos.writeObject(currentLegalMoves);            
            oos.writeObject(animationSourceSquare);
            oos.writeObject(animationTargetSquare);
            oos.writeObject(animationPiece);
            oos.writeObject(promotionSourceSquare);
            oos.writeObject(promotionMove);
            oos.writeObject(promotionSquare);
            oos.writeObject(whiteBottom);
            oos.writeObject(lastMoveSquareSrc);
            oos.writeObject(lastMoveSquareDst);
            oos.writeObject(inputEnabled);
            oos.writeObject(selectedSquare);            
            // Closing before toByteArray flushes the object stream's buffer into os; the closes in
            // finally then run again on closed streams, which is harmless.
            oos.close();
            os.close();
            bundle.putByteArray("chessboardViewData", os.toByteArray());
        } finally {
            try {
                oos.close();
            } catch (Exception closex) {
            }
            try {
                os.close();
            } catch (Exception closex) {
            }
        }

        return bundle;
    }
    
    /**
     * Replaces the game and resets selection, animation, promotion and last-move state, since
     * those squares refer to the old position; orientation and the input flag are kept, and no
     * redraw is requested.
     */
    public void setGame(ChessGame game) {
        assert game != null;
        // Runs before the fields are cleared so the running animation is stopped; it does nothing
        // when there is none.
        stopAnimation();
        this.game = game;
        this.currentLegalSquares = null;
        this.currentLegalMoves = null;
        this.animationSourceSquare = null;
        this.animationTargetSquare = null;
        this.animationPiece = ChessConstants.EMPTY;
        this.selectedSquare = null;
        this.promotionSourceSquare = null;
        this.promotionMove = null;
        this.promotionSquare = null;
        this.lastMoveSquareSrc = null;
        this.lastMoveSquareDst = null;        
    }

    public ChessGame getGame() {
        return game;
    }

    /**
     * True while the game reports fewer than four moves, e.g. 3 gives true and 4 gives false.
     */
    public synchronized boolean canCancelGame() {
    	return game.getMoveCount() < 4;
    }

    /**
     * True puts white at the bottom. This changes every later board-to-view conversion; squares
     * already stored as view squares, such as the last-move highlights, keep their old values
     * until recomputed.
     */
    public void setPlaySide(boolean isWhite) {
        whiteBottom = isWhite;
        invalidate();
    }

    public boolean meWhite() {
        return whiteBottom;
    }

    public void setChessActivitySupport(ChessActivitySupport chessActivitySupport) {
        this.chessActivitySupport = chessActivitySupport;
    }
    
    /**
     * Given a square on the board, returns this square as it appears on the screen.
     */
    private Square getViewSquare(Square square) {
        assert square != null;
        // With white at the bottom the rank is mirrored, otherwise the file: board (0,0) becomes
        // view (0,7) or (7,0). Each mapping is its own inverse, which lets getBoardSquare use the
        // same formula to go back.
        return this.whiteBottom ? Square.at(square.getFile(), 7 - square.getRank()) : 
            Square.at(7 - square.getFile(), square.getRank());
    }

    private Square getBoardSquare(Square square) {
        // Same mirroring as getViewSquare; applied to a view square it returns the board square,
        // e.g. view (7,0) with black at the bottom gives board (0,0).
        assert square != null;
        return this.whiteBottom ? Square.at(square.getFile(), 7 - square.getRank()) : 
            Square.at(7 - square.getFile(), square.getRank());
    }

    /**
     * Paints in layers, later ones on top: board, optional file and rank labels, last-move
     * highlights, resting pieces, the animated piece, then legal-move markers.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {        
        super.onDraw(canvas);
        // While an animation runs, the look-and-feel receives the view square of its source;
        // otherwise it receives null.
        lookFeel.draw(this, canvas, 
                (currentAnimation != null && !currentAnimation.isFinished()) ? (animationSourceSquare != null ? getViewSquare(animationSourceSquare) : null) : null);
        
        if(settings.isShowFilesRanks()) {
            lookFeel.drawFilesRanks(this, canvas, this.whiteBottom);
        }
        
        if (settings.isShowLastMove() && lastMoveSquareSrc != null) {
            lookFeel.drawLastMove(this, canvas, lastMoveSquareSrc);
        }
        
        if (settings.isShowLastMove() && lastMoveSquareDst != null) {
            lookFeel.drawLastMove(this, canvas, lastMoveSquareDst);
        }
        for (int file = 0; file < 8; file++) {
            for (int rank = 0; rank < 8; rank++) {
                // Squares owned by a running animation are skipped so the piece is not drawn
                // twice. The loop runs in board coordinates to match animationSourceSquare and
                // animationTargetSquare; a select animation has no target, so only the selected
                // piece's square is left out.
                if (currentAnimation != null && !currentAnimation.isFinished()
                        && ((animationTargetSquare != null && animationTargetSquare.equals(Square.at(file, rank)))
                                || (animationSourceSquare != null && animationSourceSquare.equals(Square.at(file, rank))))) {
                    continue;
                }
                
                Square drawSquare = getViewSquare(Square.at(file, rank));                
                byte piece = game.getBoard().getPieceAt(Square.at(file, rank));
                if (piece != ChessConstants.EMPTY) {
                    lookFeel.drawPiece(this, canvas, drawSquare, pieceManager.getPieceUI(piece));
                }
            }
        }
        
        // The moving or selected piece is drawn at the animation's current position and angle.
        // Once the animation is finished, stopAnimation clears its fields here, and the loop above
        // has already drawn the piece in its square.
        if (currentAnimation != null && !currentAnimation.isFinished()) {
            lookFeel.drawPiece(this, canvas, currentAnimation.getPosition(), currentAnimation.getDegree(), pieceManager.getPieceUI(animationPiece));
        } else if (currentAnimation != null && currentAnimation.isFinished()) {
            stopAnimation();
        }

        // draw legal moves last
        if (currentLegalSquares != null && settings.isShowLegalMoves()) {
            lookFeel.drawLegalMoves(this, canvas, currentLegalSquares);
        }
    }    

    /**
     * Clears the animation fields only when an animation exists. animationSourceSquare also marks
     * the selected piece, so onTouchEvent reads it before calling here.
     */
    private void stopAnimation() {
        if (currentAnimation != null) {
            currentAnimation.stop(this);
            animationSourceSquare = null;
            animationTargetSquare = null;
            animationPiece = ChessConstants.EMPTY;
            currentAnimation = null;
        }        
    }

    /**
     * Forces a square: the smaller of the two sizes, or the other size when one is 0. E.g. 480 by
     * 800 measures 480 by 480, and 0 by 600 gives 600 by 600.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {        
        int size;        
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSize == 0) {
            size = heightSize;
        } else if (heightSize == 0) {
            size = widthSize;
        } else {
            size = (widthSize < heightSize) ? widthSize : heightSize;
        }

        setMeasuredDimension(size, size);
    }

    /**
     * Plays for the side not at the bottom of the screen; makeMyMove plays for the side at the
     * bottom.
     */
    public synchronized void makeOpponentsMove(final String move) {
        makeMoveForSide(move, meWhite() ? ChessConstants.Color.BLACK : ChessConstants.Color.WHITE);
    }
    
    public synchronized void makeMyMove(final String move) {
        makeMoveForSide(move, meWhite() ? ChessConstants.Color.WHITE : ChessConstants.Color.BLACK);
    }
    
    /**
     * Makes the given move (in LAN) for the given side without checking it against the legal
     * moves shown on the board.
     */
    public synchronized void makeMoveForSide(final String move, ChessConstants.Color color) {
        assert move != null;
        assert color != null;
        
        final ChessMove chessMove = new ChessMove(move, color, ChessConstants.MoveFormat.LAN);
        Square startSquare = chessMove.getStartPosition();
        Square targetSquare = getViewSquare(chessMove.getEndPosition());                
        // animationSourceSquare and animationTargetSquare hold board squares for onDraw's skip
        // test, while the animation itself runs between view squares.
        animationTargetSquare = chessMove.getEndPosition();
        // The moving piece is read before game.makeMove, since afterwards its start square is
        // empty.
        animationPiece = game.getBoard().getPieceAt(startSquare);
        currentAnimation = lookFeel.createMoveAnimation(this, getViewSquare(startSquare), targetSquare, pieceManager.getPieceUI(animationPiece));
        animationSourceSquare = startSquare;
        currentLegalSquares = null;
        currentLegalMoves = null;            
        game.makeMove(chessMove);            
        // Last-move highlights are stored as view squares because onDraw passes them straight to
        // the look-and-feel.
        lastMoveSquareSrc = getViewSquare(chessMove.getStartPosition());
        lastMoveSquareDst = getViewSquare(chessMove.getEndPosition());

        // The redraw and the captured-piece update are posted to the UI thread, so this method can
        // be called from another thread; chessActivitySupport must be set by then.
        post(new Runnable() {public void run() {
            if (debugShowMoveToast) {
                Toast.makeText(ChessboardView.this.getContext(), chessMove.getLAN(), Toast.LENGTH_SHORT).show();                    
            }

            invalidate();                            
            chessActivitySupport.updateCapturedPieces();
        }});
    }
    
    /**
     * Selection and moves act on ACTION_UP. ACTION_DOWN returns true so that the later events of
     * the gesture reach this view, and other actions return false.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {        
        assert this.chessActivitySupport != null;
        boolean rv = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                rv = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Disabled input still consumes the tap, so nothing else acts on it.
                if (!isInputEnabled()) {
                    rv = true;
                    break;
                }
                selectedSquare = null;                
                // animationSourceSquare also serves as the board square of the selected piece. It
                // is saved before stopAnimation clears it, and null here means nothing was
                // selected.
                Square prevAnimSourceSquare = animationSourceSquare;                
                stopAnimation();                
                PointF point = new PointF(event.getX(), event.getY());
                final Square touchSquare;
                try {
                    // point2Square yields a view square; a tap it rejects with
                    // IllegalArgumentException is consumed and ignored.
                    touchSquare = lookFeel.point2Square(this, point);
                } catch (IllegalArgumentException eateIt) {
                    rv = true;
                    break;
                }
                rv = true;
                // A tap is a move only if a piece was selected and the tapped view square is one
                // of that piece's legal targets.
                if (currentLegalSquares != null && prevAnimSourceSquare != null) {
                    for (Square square : currentLegalSquares) {
                        if (square.equals(touchSquare)) {
                            LegalMove move = currentLegalMoves.get(square);
                            // A promotion is only recorded here; the move is made in
                            // promotionSelected once the dialog returns a piece.
                            if (move.isPromotion()) {
                                promotionMove = move;
                                promotionSquare = square;
                                promotionSourceSquare = prevAnimSourceSquare;                                
                                chessActivitySupport.showPromotionDialog();
                                return true;
                            } 
                            
                            // If the activity refuses, no other target can match, so the loop ends
                            // and the tap falls through to the selection logic below as an
                            // ordinary tap.
                            if (chessActivitySupport.canMakeMove(move.getChessMove().getLAN())) {
                                // square is a view square: it is passed as is to the animation and
                                // converted to a board square for animationTargetSquare.
                                Square targetSquare = square;                                
                                animationTargetSquare = getBoardSquare(targetSquare);                                
                                animationPiece = game.getBoard().getPieceAt(prevAnimSourceSquare);
                                currentAnimation = lookFeel.createMoveAnimation(this, getViewSquare(prevAnimSourceSquare), targetSquare, pieceManager.getPieceUI(animationPiece));                        
                                animationSourceSquare = prevAnimSourceSquare;
                                currentLegalSquares = null;
                                currentLegalMoves = null;            
                                game.makeMove(move.getChessMove());
                                lastMoveSquareDst = move.getChessMove().getEndPosition();
                                // The ChessMove may lack start or end positions, in which case the
                                // LegalMove's own squares are used; either way they are board
                                // squares converted to view squares.
                                if (lastMoveSquareDst == null) {
                                    lastMoveSquareDst = move.getEndSquare();
                                }
                                assert lastMoveSquareDst != null;
                                lastMoveSquareDst = getViewSquare(lastMoveSquareDst);
                                lastMoveSquareSrc = move.getChessMove().getStartPosition();
                                if (lastMoveSquareSrc == null) {
                                    lastMoveSquareSrc = move.getStartSquare();
                                }
                                assert lastMoveSquareSrc != null;
                                lastMoveSquareSrc = getViewSquare(lastMoveSquareSrc);
                                if (debugShowMoveToast) {
                                    Toast.makeText(this.getContext(), move.getChessMove().getLAN(), Toast.LENGTH_SHORT).show();                    
                                }
                                // Redraws, then reports the move in LAN and refreshes captured
                                // pieces. Unlike makeMoveForSide this runs inline, because touch
                                // events arrive on the UI thread.
                                invalidate();                            
                                chessActivitySupport.makeMove(move.getChessMove().getLAN());
                                chessActivitySupport.updateCapturedPieces();
                                return true;
                            }
                        }
                    }
                }

                Square boardSquare = getBoardSquare(touchSquare);
                                    
                byte piece = game.getBoard().getPieceAt(boardSquare);                
                // Tapping the square of the already selected piece goes to the else branch and
                // deselects it.
                if (piece != ChessConstants.EMPTY && !boardSquare.equals(prevAnimSourceSquare)) {
                    ChessConstants.Color color = ChessConstants.getColor(piece);
                    // A piece of the side not to move, or one with no legal moves, clears the
                    // selection instead of selecting.
                    if (color != game.getTurn()) {
                        stopAnimation();                        
                        currentLegalSquares = null;
                        currentLegalMoves = null;
                        invalidate();
                        rv = true;
                        break;
                    }

                    List<LegalMove> legalMoves = game.getPossibleLegalMoves(boardSquare);
                    if (legalMoves.size() == 0) {
                        stopAnimation();                        
                        currentLegalSquares = null;
                        currentLegalMoves = null;
                        invalidate();
                        rv = true;
                        break;
                    }
                    
                    // Both collections are keyed by view square so that the next tap's view square
                    // can be matched directly.
                    currentLegalMoves = new HashMap<Square, LegalMove>();
                    currentLegalSquares = new ArrayList<Square>();
                    for (LegalMove move : legalMoves) {
                        currentLegalSquares.add(getViewSquare(move.getEndSquare()));
                        currentLegalMoves.put(getViewSquare(move.getEndSquare()), move);
                    }
                    invalidate();
                    
                    animationPiece = piece;
                    selectedSquare = touchSquare;
                    // selectedSquare keeps the view square for the select animation and saveState,
                    // while animationSourceSquare keeps the board square that the next tap reads
                    // as the move's origin.
                    currentAnimation = lookFeel.createSelectAnimation(this, selectedSquare, pieceManager.getPieceUI(animationPiece));
                    animationSourceSquare = boardSquare;
                    animationTargetSquare = null;
                    rv = true;
                } else { // empty square or the already selected piece: stop animation    
                    stopAnimation();                                        
                    currentLegalSquares = null;
                    currentLegalMoves = null;
                    invalidate();
                    rv = true;
                }
                break;
            }
        }
        
        return rv;
    }

    /**
     * Called with the chosen piece after showPromotionDialog; completes the move that onTouchEvent
     * recorded in promotionMove, promotionSquare and promotionSourceSquare.
     */
    @Override
    public synchronized void promotionSelected(ChessConstants.Piece piece) {
        Square targetSquare = promotionSquare;        
        animationTargetSquare = getBoardSquare(targetSquare);        
        animationPiece = game.getBoard().getPieceAt(promotionSourceSquare);
        currentLegalSquares = null;
        currentLegalMoves = null;

        ChessMove move = promotionMove.getChessMove();
        // The chosen piece is set on the stored ChessMove before its LAN is taken, so both the
        // permission check and the report include the promotion.
        move.setPromotionPiece(piece);
        // On refusal the pending promotion is dropped and the board is redrawn with nothing
        // selected.
        if (!chessActivitySupport.canMakeMove(move.getLAN())) {
            promotionMove = null;
            promotionSquare = null;
            promotionSourceSquare = null;
            invalidate();
            return;
        }

        currentAnimation = lookFeel.createMoveAnimation(this, getViewSquare(promotionSourceSquare), targetSquare, pieceManager.getPieceUI(animationPiece));                        
        animationSourceSquare = promotionSourceSquare;
        
        game.makeMove(move);
        // promotionSourceSquare is a board square and needs converting; promotionSquare is already
        // a view square.
        lastMoveSquareSrc = getViewSquare(promotionSourceSquare);
        lastMoveSquareDst = targetSquare;
        invalidate();

        // Pending promotion state is cleared before the activity is notified.
        promotionMove = null;
        promotionSquare = null;
        promotionSourceSquare = null;
        chessActivitySupport.makeMove(move.getLAN());        
        chessActivitySupport.updateCapturedPieces();
    }
    
    /**
     * Ends interaction: drops the animation and legal-move markers and disables input, and the
     * redraw is posted to the UI thread.
     */
    public void stopGame() {
        stopAnimation();
        currentLegalSquares = null;
        currentLegalMoves = null;
        enableInput(false);
        post(new Runnable() { public void run() {
            invalidate(); // invalidate in UI thread
        }});
    }
    
    /**
     * Calls lookFeel.recycle once the view leaves its window.
     */
    @Override 
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        lookFeel.recycle();
    }
}
