package tortanix.client;

import android.os.SystemClock;
import android.view.MotionEvent;

/** Taps on a ChessboardView as a user's finger would, for the tests and the app launcher. */
final class BoardTaps {

    private BoardTaps() {
    }

    /** Taps the middle of a square: a 3-pixel border, then 8 squares; black at the bottom is turned. */
    static void tap(ChessboardView board, String square) {
        float size = (board.getWidth() - 3) / 8f;
        int file = square.charAt(0) - 'a';
        int rank = square.charAt(1) - '1';
        float x = 3 + size * ((board.meWhite() ? file : 7 - file) + 0.5f);
        float y = 3 + size * ((board.meWhite() ? 7 - rank : rank) + 0.5f);
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
