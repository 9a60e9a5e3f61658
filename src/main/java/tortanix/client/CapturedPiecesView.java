/*
 * Paints the captured pieces as two rows over a vertical grey gradient: white pieces on top, black
 * pieces below. onMeasure fixes the height from the display height and asks the PieceManager for a
 * piece set sized to half that height, so setPieceManager must come before the first measure, and
 * onDraw relies on a measure having set pieceSet. Within each row, the copies of one piece kind
 * overlap by two thirds of the bitmap width, and a gap one bitmap wide follows each non-empty
 * group. Counts come from the game's captured piece info, or fixed sample counts in debug mode.
 */
package tortanix.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import tortenor.ChessGame;

public class CapturedPiecesView extends View {
    /**
     * Height bounds in pixels that onMeasure clamps the view's height to.
     */
    private static final int MAX_HEIGHT = 60;
    private static final int MIN_HEIGHT = 40;
    private ChessGame game;
    /**
     * When true, onDraw ignores the game and draws sample counts: two of each piece and eight
     * pawns.
     */
    private boolean debug = false;
    private PieceManager pieceManager;
    private BasePieceSet pieceSet;

    public CapturedPiecesView(Context context) {
        super(context);
    }

    public CapturedPiecesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CapturedPiecesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setPieceManager(PieceManager manager) {
        pieceManager = manager;
    }

    /**
     * Private: only onMeasure sets this, choosing the size from the measured height.
     */
    private void setPieceSet(BasePieceSet pieceSet) {
        this.pieceSet = pieceSet;
    }

    public void setGame(ChessGame game) {
        this.game = game;
    }

    @Override
    public void onDraw(Canvas canvas) {
        assert pieceSet != null;
        // With no game and debug off, nothing is painted at all, not even the background.
        if (game != null || debug) {
            Paint p = new Paint();
            // The gradient runs from 0xffaaaaaa at the top to 0xffdddddd at the bottom edge; the
            // tile mode only affects points outside that span.
            p.setShader(new LinearGradient(0, 0, 0, getHeight(),
                    0xffaaaaaa, 0xffdddddd, Shader.TileMode.MIRROR));
            canvas.drawPaint(p);
            // Drawing starts 5 px from the left and 2 px above the top of the view.
            int x = 5, y = -2;

            Paint paint = new Paint();
            int limit = !debug && game != null ? game.getCapturedPieceInfo()
                    .getWhiteQueens() : 2;
            for (int i = 0; i < limit; ++i) {
                canvas.drawBitmap(pieceSet.getWhiteQueen().getBitmap(), x, y, paint);
                // Each copy advances a third of the bitmap width. With 30 px bitmaps and two
                // queens, copies go at x=5 and x=15, x ends at 25, and the gap on the next line
                // moves it to 55, leaving 10 px after the last queen's right edge at 45.
                x += pieceSet.getWhiteQueen().getBitmap().getWidth() / 3;
            }
            
            // An empty group gets no gap, so it takes no space in the row.
            if (limit != 0) x += pieceSet.getWhiteQueen().getBitmap().getWidth();

            limit = !debug && game != null ? game.getCapturedPieceInfo()
                    .getWhiteRooks() : 2;
            for (int i = 0; i < limit; ++i) {
                canvas.drawBitmap(pieceSet.getWhiteRook().getBitmap(), x, y, paint);
                x += pieceSet.getWhiteRook().getBitmap().getWidth() / 3;
            }
            
            // The gap here is measured with the bishop bitmap, the next group drawn, rather than
            // the rook bitmap.
            if (limit != 0) x += pieceSet.getWhiteBishop().getBitmap().getWidth();

            limit = !debug && game != null ? game.getCapturedPieceInfo()
                    .getWhiteBishops() : 2;
            for (int i = 0; i < limit; ++i) {
                canvas.drawBitmap(pieceSet.getWhiteBishop().getBitmap(), x, y, paint);
                x += pieceSet.getWhiteBishop().getBitmap().getWidth() / 3;
            }
            
            if (limit != 0) x += pieceSet.getWhiteKnight().getBitmap().getWidth();

            limit = !debug && game != null ? game.getCapturedPieceInfo()
                    .getWhiteKnights() : 2;
            for (int i = 0; i < limit; ++i) {
                canvas.drawBitmap(pieceSet.getWhiteKnight().getBitmap(), x, y, paint);
                x += pieceSet.getWhiteKnight().getBitmap().getWidth() / 3;
            }
            
            if (limit != 0) x += pieceSet.getWhitePawn().getBitmap().getWidth();

            // Pawns are the last group in the row, so no gap is added after them.
            limit = !debug && game != null ? game.getCapturedPieceInfo()
                    .getWhitePawns() : 8;
            for (int i = 0; i < limit; ++i) {
                canvas.drawBitmap(pieceSet.getWhitePawn().getBitmap(), x, y, paint);
                x += pieceSet.getWhitePawn().getBitmap().getWidth() / 3;
            }

            // The second row starts back at the left margin, one queen-bitmap height lower; for
            // example, 25 px bitmaps put it at y=23.
            x = 5;
            y += pieceSet.getWhiteQueen().getBitmap().getHeight();

            // The black row repeats the white row's group order and spacing.
            limit = !debug && game != null ? game.getCapturedPieceInfo()
                    .getBlackQueens() : 2;
            for (int i = 0; i < limit; ++i) {
                canvas.drawBitmap(pieceSet.getBlackQueen().getBitmap(), x, y, paint);
                x += pieceSet.getBlackQueen().getBitmap().getWidth() / 3;
            }
            
            if (limit != 0) x += pieceSet.getBlackQueen().getBitmap().getWidth();

            limit = !debug && game != null ? game.getCapturedPieceInfo()
                    .getBlackRooks() : 2;
            for (int i = 0; i < limit; ++i) {
                canvas.drawBitmap(pieceSet.getBlackRook().getBitmap(), x, y, paint);
                x += pieceSet.getBlackRook().getBitmap().getWidth() / 3;
            }
            
            if (limit != 0) x += pieceSet.getBlackBishop().getBitmap().getWidth();

            limit = !debug && game != null ? game.getCapturedPieceInfo()
                    .getBlackBishops() : 2;
            for (int i = 0; i < limit; ++i) {
                canvas.drawBitmap(pieceSet.getBlackBishop().getBitmap(), x, y, paint);
                x += pieceSet.getBlackBishop().getBitmap().getWidth() / 3;
            }
            
            if (limit != 0) x += pieceSet.getBlackKnight().getBitmap().getWidth();

            limit = !debug && game != null ? game.getCapturedPieceInfo()
                    .getBlackKnights() : 2;
            for (int i = 0; i < limit; ++i) {
                canvas.drawBitmap(pieceSet.getBlackKnight().getBitmap(), x, y, paint);
                x += pieceSet.getBlackKnight().getBitmap().getWidth() / 3;
            }
            
            if (limit != 0) x += pieceSet.getBlackPawn().getBitmap().getWidth();

            limit = !debug && game != null ? game.getCapturedPieceInfo()
                    .getBlackPawns() : 8;
            for (int i = 0; i < limit; ++i) {
                canvas.drawBitmap(pieceSet.getBlackPawn().getBitmap(), x, y, paint);
                x += pieceSet.getBlackPawn().getBitmap().getWidth() / 3;
            }
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered width whatever the measure mode is, and sets the height on its own.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        // Height is a twentieth of the display height, clamped to 40..60: 1280 gives 64, capped to
        // 60; 600 gives 30, raised to 40; 1000 gives 50.
        int h = Math.min(
                MAX_HEIGHT, wm.getDefaultDisplay().getHeight() / 20);
        h = Math.max(MIN_HEIGHT, h);
        
        // The piece set request after this needs pieceManager to be set already; a height of 50
        // asks for 25 px pieces.
        setMeasuredDimension(w, h);
        
        /* Make pieces small enough (half the height) */
        setPieceSet(pieceManager.getCapturedPieceSet(h / 2));
    }
}
