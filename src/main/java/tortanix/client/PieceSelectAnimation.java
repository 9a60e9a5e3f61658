/*
 * Wobbles a selected piece in place by swinging a rotation angle back and forth every 50 ms until
 * stopped. start schedules the tick only when animation is on. Each tick changes degree and
 * redraws the piece's square, and drawing code reads the angle through getDegree. Without
 * animation, start and stop do nothing and the angle stays 0.
 */
package tortanix.client;

import android.graphics.Point;
import android.view.View;

import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PieceSelectAnimation implements ChessPieceAnimation {
    final int maxDegree = 11;
    final int delay = 50;
    int degree  = 0;
    int degreeStep = 3;
    private final boolean animate;
    final Point src;
    final View view;
    final ChessboardLookFeel lookFeel;
    private ScheduledFuture<?> currentFuture;

    public PieceSelectAnimation(ChessboardLookFeel lookFeel, View view, Point src, boolean animate) {
        assert lookFeel != null;
        assert view != null;

        this.animate = animate;
        this.src = src;
        this.view = view;
        this.lookFeel = lookFeel;
    }

    @Override
    public void start(final View view) {
        assert currentFuture == null;
        assert view != null;
        if (animate) {
            currentFuture = scheduler.scheduleWithFixedDelay(new TimerTask() {
                @Override
                public void run() {
                    assert currentFuture != null;
                    synchronized (PieceSelectAnimation.this) {
                        // Starting from 0 in steps of 3, the angle goes 3, 6, 9, 12. Since 12
                        // passes 11 the step flips, and the angle runs back down to -12, where it
                        // flips again. So it swings between -12 and 12.
                        degree += degreeStep;
                        if (degree > maxDegree || degree < -maxDegree) {
                            degreeStep = -degreeStep;
                        }
                    }
                    invalidate(view);
                }
            }, 0, delay, TimeUnit.MILLISECONDS);
        }
    }

    private void invalidate(View view) {
        assert view != null;

        final ChessboardLookFeel.BoardGeometry geom = lookFeel.getGeometry(view);
        view.post(new Runnable() {
            public void run() {
                view.invalidate(src.x,
                        src.y,
                        src.x + geom.sqWidth,
                        src.y + geom.sqHeight);
            }
        });
    }

    @Override
    public synchronized void stop(View view) {
        // In animate mode stop expects the schedule begun by start. cancel(false) lets a running
        // tick finish, then the square is redrawn once more so the piece is drawn in its final
        // state.
        if (animate) {
            assert currentFuture != null;
            assert view != null;

            currentFuture.cancel(false);
            currentFuture = null;
            invalidate(view);
        }
    }

    @Override
    public synchronized int getDegree() {
        return degree;
    }

    @Override
    public synchronized Point getPosition() {
        return src;
    }

    @Override
    public synchronized boolean isFinished() {
        // This animation never finishes on its own; only stop ends it.
        return false;
    }
}
