/*
 * Draws a chessboard on an Android view and works out where things go on it. The square size comes
 * from the view size minus BORDER, and an optional stretched background bitmap sits behind
 * translucent squares. Pieces, legal-move markers, last-move corners and file and rank labels are
 * all placed from that same geometry. Every method calls getGeometry first, so the layout follows
 * the view's current size on each call. The background bitmap is shared state: the constructor
 * decodes it, recycle() releases it and draw() decodes it again when needed. Move and select
 * animations are built from square corner points and started at once, and the settings decide
 * whether they actually animate.
 */
package tortanix.client;

import static tortanix.client.ChessboardLookFeel.BoardGeometry.BORDER;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import tortenor.Square;

import java.util.List;

/**
 * Standard Look and feel for the chess game board.
 */
public class StandardLookFeel implements ChessboardLookFeel
{

    /**
     * Used for drawing the selected square.
     */
    private int selectedSqColor = 0xffffff00;

    /**
     * Used for drawing the white squares.
     */
    private int whiteSqColor = 0xffffffff;

    /**
     * Used for drawing the black squares.
     */
    private int blackSqColor = 0xffcd7f32;

    /**
     * Fill colour for the legal-move marker in drawLegalMoves; its alpha is replaced there by
     * setAlpha.
     */
    private int legalMoveColor = 0xffffff00;

    /**
     * Decoded in the constructor, and again by draw() after recycle(); it is drawn only when the
     * image background setting is on.
     */
    private Bitmap boardBackground;

    /**
     * Read on every draw and animation call, so a changed setting takes effect on the next call
     * without recreating this object.
     */
    private final ChessGameSettings settings;

    /**
     * Create an instance of the look and feel. It is all based on the standard
     * resources.
     * 
     * @param context
     *            - context needed to access the resources.
     */
    StandardLookFeel(Context context, ChessGameSettings settings)
    {
        boardBackground = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.board);
        this.settings = settings;
    }

    @Override
    public void recycle()
    {
        // Frees the pixel memory and drops the reference. draw() with the image background on
        // decodes it again, as when the board view is attached to a window again.
        boardBackground.recycle();
        boardBackground = null;
    }

    @Override
    public BoardGeometry getGeometry(View view)
    {
        // Integer division floors the size, so leftover pixels stay unused at the right and
        // bottom; for example, 403 pixels after BORDER gives 50 per square with 3 pixels to spare.
        int sqWidth = (view.getWidth() - BORDER) / 8;
        int sqHeight = (view.getHeight() - BORDER) / 8;
        // Rebuilt on each call and never cached, so a resized view is picked up at once.
        return new BoardGeometry(sqWidth, sqHeight, 0, 0);
    }

    @Override
    public void draw(View view, Canvas canvas, Square selectedSquare)
    {
        BoardGeometry geom = getGeometry(view);

        if (settings.isUseImageBackground())
        {
            // Stretch bitmap to board width
            Paint bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setAlpha(0xff);

            // A null source rectangle takes the whole bitmap, and it is scaled to the full view,
            // border included, whatever the aspect ratios are.
            Rect dst = new Rect(0, 0, view.getWidth(), view.getHeight());
            // Null after recycle(), so it is decoded again from the view's resources before
            // drawing.
            if (boardBackground == null)
                boardBackground = BitmapFactory.decodeResource(view.getResources(), R.drawable.board);
            canvas.drawBitmap(boardBackground, null, dst, bitmapPaint);
        }

        // Now draw the rectangles.
        Paint whiteRectPaint = new Paint();
        whiteRectPaint.setColor(whiteSqColor);
        whiteRectPaint.setStyle(Paint.Style.FILL);
        // setAlpha after setColor overrides the colour's own alpha, so the squares stay
        // translucent over the background image.
        whiteRectPaint.setAlpha(0xb0);

        Paint blackRectPaint = new Paint();
        blackRectPaint.setColor(blackSqColor);
        blackRectPaint.setStyle(Paint.Style.FILL);
        blackRectPaint.setAlpha(0x70);

        Paint selectedRectPaint = new Paint();
        selectedRectPaint.setColor(selectedSqColor);
        selectedRectPaint.setStyle(Paint.Style.FILL);
        selectedRectPaint.setAlpha(0x40);

        for (int rank = 0; rank < 8; rank++)
        {
            for (int file = 0; file < 8; file++)
            {
                // Rank picks the row and file the column; y grows downward, so rank 0 is the top
                // row of the board.
                int y = rank * geom.sqWidth;
                int x = file * geom.sqHeight;

                // Parity decides the colour: file 0 rank 0 gives 0 (white), and file 1 rank 0
                // gives 1 (black).
                boolean isWhite = ((file + rank) % 2) == 0;

                Paint rectPaint = isWhite ? whiteRectPaint : blackRectPaint;

                // Draw the square with selected color if necessary.
                if (selectedSquare != null
                        && selectedSquare.equals(Square.at(file, rank)))
                    rectPaint = selectedRectPaint;

                // Both corners are shifted by BORDER, so the squares start inside the top-left
                // border that getGeometry subtracted from the view size.
                canvas.drawRect(x + BORDER, y + BORDER, x + geom.sqWidth + BORDER, y
                        + geom.sqHeight + BORDER, rectPaint);
            }
        }
    }

    @Override
    public void drawPiece(View view, Canvas canvas, Square src, PieceUI piece)
    {
        BoardGeometry geom = getGeometry(view);

        // Top-left pixel of the square in view coordinates, BORDER included.
        int y = src.getRank() * geom.sqWidth + BORDER;
        int x = src.getFile() * geom.sqHeight + BORDER;

        // Draw the piece at the new location
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        Matrix transformation = new Matrix();
        Bitmap bitmap = piece.getBitmap();
        // The piece is 5 pixels smaller than the square and shifted 3 pixels in, leaving 3 pixels
        // of margin on the left and top and 2 on the right and bottom; for example, with a
        // 50-pixel square and a 100-pixel bitmap the scale is 0.45 and the piece covers x+3 to
        // x+48.
        transformation.postScale((geom.sqWidth - 5.0f) / bitmap.getWidth(),
                (geom.sqHeight - 5.0f) / bitmap.getHeight());
        transformation.postTranslate(x + 3, y + 3);
        canvas.drawBitmap(bitmap, transformation, bitmapPaint);
    }

    @Override
    public void drawPiece(View view, Canvas canvas, Point point, int degree,
            PieceUI piece)
    {
        // These checks run only when assertions are enabled; otherwise a null fails on first use.
        assert view != null;
        assert canvas != null;
        assert point != null;

        // Draw the piece at the destination location
        BoardGeometry geom = getGeometry(view);

        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        Bitmap bitmap = piece.getBitmap();
        // Casting before the division avoids integer division, which would give 0 whenever the
        // bitmap is larger than the square.
        float widthFactor = (float) (geom.sqWidth - 5) / bitmap.getWidth();
        float heightFactor = (float) (geom.sqHeight - 5) / bitmap.getHeight();

        Matrix transformation = new Matrix();
        // Rotation comes first, about the bitmap's own centre in unscaled coordinates. Scaling and
        // translating afterwards keep the pivot correct; point is already a pixel position, such
        // as the corners built by createMoveAnimation.
        transformation.setRotate(degree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        transformation.postScale(widthFactor, heightFactor);

        transformation.postTranslate(point.x + 3, point.y + 3);

        canvas.drawBitmap(bitmap, transformation, bitmapPaint);
    }

    @Override
    public void drawLegalMoves(View view, Canvas canvas, List<Square> squares)
    {
        assert view != null;
        assert canvas != null;
        assert squares != null;

        BoardGeometry geom = getGeometry(view);

        final int legalMoveSquareRatio = 3;
        // The marker is the middle third of the square; for example, a 60-pixel square gives a
        // 20-pixel marker spanning x+20 to x+40 past BORDER.
        final int rectWidth = geom.sqWidth / legalMoveSquareRatio;
        final int rectHeight = geom.sqHeight / legalMoveSquareRatio;
        for (Square sq : squares)
        {
            // Draw a translucent square in the center.
            int y = sq.getRank() * geom.sqWidth;
            int x = sq.getFile() * geom.sqHeight;

            // A fresh paint per square. Its default FILL style draws the centre, then the same
            // paint switched to STROKE outlines the same rectangle.
            Paint paint = new Paint();
            paint.setColor(legalMoveColor);
            paint.setAlpha(0x70);
            canvas.drawRect(x + rectWidth + BORDER, y + rectHeight + BORDER, x + rectWidth
                    * 2 + BORDER, y + rectHeight * 2 + BORDER, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff000000);
            paint.setStrokeWidth(1.0f);
            paint.setAlpha(0x70);
            canvas.drawRect(x + rectWidth + BORDER, y + rectHeight + BORDER, x + rectWidth
                    * 2 + BORDER, y + rectHeight * 2 + BORDER, paint);
        }
    }

    @Override
    public PieceMoveAnimation createMoveAnimation(View view, Square src,
            Square dst, PieceUI piece)
    {
        BoardGeometry geom = getGeometry(view);
        PieceMoveAnimation animation;
        // Start and end points are top-left square corners in view pixels, BORDER included, the
        // same frame that drawPiece(View, Canvas, Point, int, PieceUI) expects.
        int srcY = src.getRank() * geom.sqWidth + BORDER;
        int srcX = src.getFile() * geom.sqHeight + BORDER;

        int dstY = dst.getRank() * geom.sqWidth + BORDER;
        int dstX = dst.getFile() * geom.sqHeight + BORDER;

        // The settings flag is passed to the animation, and start runs before returning, so the
        // caller always gets an animation that is already started.
        animation = new PieceMoveAnimation(this, view, new Point(srcX, srcY),
                new Point(dstX, dstY), settings.isAnimateMove());
        animation.start(view);
        return animation;
    }

    @Override
    public Square point2Square(View view, PointF p)
    {
        assert view != null;
        assert p != null;

        BoardGeometry geom = getGeometry(view);
        // Inverse of the square-to-pixel mapping: subtract BORDER, divide by the square size and
        // truncate. For example, 130 pixels past BORDER with 50-pixel squares gives file 2;
        // truncation toward zero maps a point just inside the border to 0.
        return Square.at((int) ((p.x - BORDER) / (float) geom.sqWidth),
                (int) ((p.y - BORDER) / (float) geom.sqHeight));
    }

    @Override
    public ChessPieceAnimation createSelectAnimation(View view, Square src,
            PieceUI piece)
    {
        BoardGeometry geom = getGeometry(view);
        ChessPieceAnimation animation;
        int srcY = src.getRank() * geom.sqWidth + BORDER;
        int srcX = src.getFile() * geom.sqHeight + BORDER;
        animation = new PieceSelectAnimation(this, view, new Point(srcX, srcY),
                settings.isAnimateSelectedPiece());
        animation.start(view);
        return animation;
    }

    @Override
    public void drawFilesRanks(View view, Canvas canvas, boolean asWhite)
    {
        BoardGeometry geom = getGeometry(view);

        // Draw the ranks.
        int x = geom.sqWidth * 7;
        for (int rank = 0; rank < 8; rank++)
        {
            // drawText positions the baseline, so adding 20 to the square top puts a 24-pixel
            // glyph near the top of each row.
            int y = geom.sqHeight * rank + 20;
            char label = 0;
            // rank 0 is the top row: seen as white it is labelled '8', otherwise '1'; for example,
            // rank 2 gives '6' or '3'.
            if (asWhite)
                label = (char) ('8' - rank);
            else
                label = (char) (rank + '1');
            Paint textPaint = new Paint();
            textPaint.setColor(0xff000000);
            textPaint.setAlpha(0xa0);
            textPaint.setTextSize(24.0f);
            canvas.drawText("" + label, x + geom.sqWidth - 18 + BORDER, y + BORDER,
                    textPaint);
        }

        // The baseline sits on the board's bottom edge, so file letters rise into the last row.
        int y = geom.sqHeight * 8;
        // Draw the files.
        for (int file = 0; file < 8; file++)
        {
            x = file * geom.sqWidth;
            char label = 0;
            // Seen as white, file 0 is 'a'; otherwise the order is reversed and file 0 is 'h'.
            if (asWhite)
                label = (char) (file + 'a');
            else
                label = (char) ('h' - file);
            Paint textPaint = new Paint();
            textPaint.setColor(0xff000000);
            textPaint.setAlpha(0xa0);
            textPaint.setTextSize(24.0f);
            canvas.drawText("" + label, x + BORDER, y + BORDER, textPaint);
        }

    }

    @Override
    public void drawLastMove(View view, Canvas canvas, Square square)
    {
        BoardGeometry geom = getGeometry(view);
        int y, x;
        Paint paint = new Paint();
        paint.setColor(0xff888888);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);

        // Each corner has two 11-pixel arms inset 3 pixels from the square edge; for the top-left
        // corner they run from (x+3, y+3) to (x+14, y+3) and to (x+3, y+14).
        final int edgeSize = 11;
        y = square.getRank() * geom.sqWidth + BORDER;
        x = square.getFile() * geom.sqHeight + BORDER;
        // Draw the four corners.
        canvas.drawLine(x + 3, y + 3, x + edgeSize + 3, y + 3, paint);
        canvas.drawLine(x + 3, y + 3, x + 3, y + edgeSize + 3, paint);

        // Bottom-left corner, with its horizontal arm 3 pixels above the square's bottom edge.
        canvas.drawLine(x + 3, (y - 3) + geom.sqHeight, x + edgeSize + 3,
                (y - 3) + geom.sqHeight, paint);
        canvas.drawLine(x + 3, (y - 3) + geom.sqHeight, x + 3, geom.sqHeight
                + y - edgeSize - 3, paint);

        // Top-right corner, with its arms running left and down from 3 pixels inside the right
        // edge.
        canvas.drawLine(geom.sqWidth + x - 3, y + 3, geom.sqWidth + x
                - edgeSize - 3, y + 3, paint);
        canvas.drawLine(geom.sqWidth + x - 3, y + 3, geom.sqWidth + x - 3, y
                + edgeSize + 3, paint);

        // Bottom-right corner, with its arms running left and up.
        canvas.drawLine(geom.sqWidth + x - 3, (y - 3) + geom.sqHeight,
                geom.sqWidth + x - edgeSize - 3, (y - 3) + geom.sqHeight, paint);
        canvas.drawLine(geom.sqWidth + x - 3, (y - 3) + geom.sqHeight,
                geom.sqWidth + x - 3, y - edgeSize - 3 + geom.sqHeight, paint);
    }
}
