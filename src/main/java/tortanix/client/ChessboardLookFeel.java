/*
 * Declares the operations a board renderer provides for a board view: measuring the board, mapping
 * a touch point back to a square, drawing the squares, coordinates, legal moves, the last move and
 * pieces, and building move and select animations. Every method takes the view it renders for, so
 * one renderer can derive its layout from that view's current size.
 */
package tortanix.client;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import tortenor.Square;

import java.util.List;

public interface ChessboardLookFeel
{
    public BoardGeometry getGeometry(View boardView);

    public Square point2Square(View boardView, PointF point);

    public void drawLastMove(View boardView, Canvas canvas, Square square);

    public void draw(View boardView, Canvas canvas, Square selectedSquare);

    /**
     * asWhite picks which side's orientation the file and rank labels follow.
     */
    public void drawFilesRanks(View boardView, Canvas canvas, boolean asWhite);

    public void drawLegalMoves(View boardView, Canvas canvas, List<Square> legalMoves);

    public void drawPiece(View boardView, Canvas canvas, Square sq, PieceUI pieceUI);

    /**
     * Draws at a point (a square's top-left corner) instead of on a square, rotated by degree.
     */
    public void drawPiece(View boardView, Canvas canvas, Point point, int degree, PieceUI pieceUI);

    public ChessPieceAnimation createMoveAnimation(View boardView, Square sqFrom, Square sqTo, PieceUI pieceUI);

    public ChessPieceAnimation createSelectAnimation(View boardView, Square sqSelect, PieceUI pieceUI);

    public void recycle();

    /**
     * Immutable layout result holding one square's width and height and the board's top and left
     * offset within the view.
     */
    public static class BoardGeometry
    {
        final int sqWidth;
        final int sqHeight;
        final int top;
        final int left;

        BoardGeometry(int sqWidth, int sqHeight, int top, int left)
        {
            this.sqWidth = sqWidth;
            this.sqHeight = sqHeight;
            this.top = top;
            this.left = left;
        }

        static final int BORDER = 3;
    }
}
