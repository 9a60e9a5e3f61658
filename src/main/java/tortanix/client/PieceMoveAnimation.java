/*
 * Moves a piece image in a straight line from a source to a destination pixel position over a
 * fixed number of scheduled ticks. start schedules a task that advances x and y by a fixed step
 * each tick and asks the view to redraw the area around the old and new positions; drawing code
 * reads the position through getPosition. After the last step the task calls stop, which cancels
 * the schedule, marks the animation finished and redraws both the final square and the source
 * square. Step counting and position updates happen under the object's lock.
 */
package tortanix.client;

import android.graphics.Point;
import android.view.View;

import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PieceMoveAnimation implements ChessPieceAnimation {

    /**
     * The total is 240 ms, split into six ticks of 40 ms each.
     */
    public static final int ANIMATION_DELAY = 6*40;
    private static final int ANIMATE_STEPS = 6;
    private static final int ANIMATE_DELAY = ANIMATION_DELAY/ANIMATE_STEPS;
    final ChessboardLookFeel lookFeel;
    boolean isFinished;
    final float dX;
    final float dY;
    float x;
    float y;
    final float srcX;
    final float srcY;
    final View view;
    final int delay;
    final int steps;
    private ScheduledFuture<?> currentFuture;

    public PieceMoveAnimation(ChessboardLookFeel lookFeel, View view, Point src, Point dst, boolean animate) {
        assert lookFeel != null;
        assert view != null;

        this.view = view;
        this.lookFeel = lookFeel;
        // Without animation, a single step on a 1 ms delay covers the whole move, so the piece
        // jumps straight to dst.
        steps = animate ? ANIMATE_STEPS : 1;
        delay = animate ? ANIMATE_DELAY : 1;
        // This is the offset per step: going from x 0 to x 60 in six steps gives dX 10.
        dX = (dst.x - src.x) / (float)steps;
        dY = (dst.y - src.y) / (float)steps;
        x = src.x;
        y = src.y;
        srcX = src.x;
        srcY = src.y;
    }

    public static int getAnimationDelay(ChessGameSettings settings) {
        assert settings != null;

        // Returns 240 when move animation is enabled and 0 otherwise.
        return settings.isAnimateMove() ? ANIMATION_DELAY : 0;
    }

    @Override
    public int getDegree() {
        return 0;
    }

    @Override
    public synchronized Point getPosition() {
        return new Point((int)x,(int)y);
    }

    @Override
    public synchronized boolean isFinished() {
        return isFinished;
    }

    @Override
    public void start(final View view) {
        assert currentFuture == null;
        assert view != null;

        // Ticks run at 0, 40, ..., 200 ms and make the six moves. The seventh tick, at 240 ms,
        // finds step above steps and stops the animation.
        currentFuture  = scheduler.scheduleWithFixedDelay(new TimerTask() {
            private int step = 0;
            @Override
            public void run() {
                assert currentFuture != null;
                synchronized (PieceMoveAnimation.this) {
                    step += 1;
                    if (step > steps) {
                        stop(view);
                        return;
                    }
                }
                synchronized (PieceMoveAnimation.this) {
                    x += dX;
                    y += dY;
                }
                invalidate(view);
            }
        }, 0, delay, TimeUnit.MILLISECONDS);
    }

    private void invalidate(View view) {
        assert view != null;

        final ChessboardLookFeel.BoardGeometry geom = lookFeel.getGeometry(view);
        view.post(new Runnable() { public void run() {
            // Subtracting one step recovers the previous position, so the dirty rectangle covers
            // both the old square and the new one. For example, with x 20, dX 10 and a square
            // width of 40, the rectangle spans 10 to 60.
            final int oX = (int)(x-dX);
            final int oY = (int)(y-dY);
            final int mX = Math.min(oX, (int)x);
            final int mY = Math.min(oY, (int)y);
            final int mX2 = Math.max(geom.sqWidth + oX, (int)x+geom.sqWidth);
            final int mY2 = Math.max(geom.sqHeight + oY, (int)y+geom.sqHeight);
            view.invalidate(mX, mY, mX2, mY2);
        }});
    }

    private void invalidateSourceSq(View view) {
        assert view != null;

        final ChessboardLookFeel.BoardGeometry geom = lookFeel.getGeometry(view);
        view.post(new Runnable() { public void run() {
            view.invalidate((int)srcX,
                    (int)srcY,
                    (int)srcX+geom.sqWidth,
                    (int)srcY+geom.sqHeight);
        }});
    }

    @Override
    public synchronized void stop(View view) {
        assert view != null;

        if (currentFuture != null) {
            // cancel(false) lets a tick that is already running finish. Clearing the future makes
            // a second stop call do nothing.
            currentFuture.cancel(false);
            currentFuture = null;
            isFinished = true;
            invalidate(view);
            invalidateSourceSq(view);
        }
    }

}
