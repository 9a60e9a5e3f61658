/*
 * Draws one player's bar: a countdown clock, a country flag and the player name, on a gradient
 * that is orange-tinted while the clock runs and grey otherwise. setPlayerInfo loads the flag and
 * sets the name and seconds. startTimer schedules a one-second tick on a shared thread that counts
 * down and stops itself at zero, and stopTimer cancels it. The timer and the schedule are guarded
 * by the view's lock, and ticks request redraws through post so that invalidate runs on the UI
 * thread.
 */
package tortanix.client;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PlayerInfoView extends View {

    /**
     * One thread is shared by all instances, so every clock ticks on the same thread.
     */
    static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static final int MAX_HEIGHT = 50;
    private static final int MIN_HEIGHT = MAX_HEIGHT / 2;

    public PlayerInfoView(Context context) {
        super(context);
    }

    public PlayerInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Running state is restored by restarting the countdown from the saved seconds, so time spent
     * between save and restore is not counted.
     */
    public void restoreState(Bundle state) {
        String playerName = state.getString("playerName");
        String countryCode = state.getString("countryCode");
        long timer = state.getLong("timer");
        setPlayerInfo(playerName, countryCode, timer);
        boolean started = state.getBoolean("started");
        if (started) {
            startTimer();
        }
    }

    public Bundle saveState() {
        Bundle s = new Bundle();
        s.putString("playerName", playerName);
        s.putString("countryCode", countryCode);
        s.putLong("timer", timer);
        // A live schedule marks the clock as running. It is cleared when the clock is stopped or
        // when the countdown reaches zero.
        s.putBoolean("started", currentFuture != null);
        return s;
    }

    private String playerName;
    private String countryCode;
    private Bitmap countryCodeImage;
    private long timer;
    private ScheduledFuture<?> currentFuture;

    /**
     * playerName must be non-null. A missing or unreadable flag asset leaves countryCodeImage
     * null, and onDraw then skips the flag. Line breaks in the name become spaces because drawText
     * draws a single line.
     */
    public void setPlayerInfo(String playerName, String countryCode, long timer) {
        InputStream is = null;
        try {
            is = getResources().getAssets().open("flags/" + countryCode + ".png");
            countryCodeImage = BitmapFactory.decodeStream(is);
        } catch(IOException e) {
            countryCodeImage = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch(Exception e) {
                }
            }
        }
        this.playerName = playerName.replaceAll("[\n\r]"," "); // replace all new lines
        this.countryCode = countryCode;
        this.timer = timer;
        invalidate();
    }

    public synchronized void stopTimer() {
        if (currentFuture != null) {
            currentFuture.cancel(true);
            currentFuture = null;
        }
    }

    public synchronized long getTime() {
        return timer;
    }

    public synchronized void addTime(long timeToAddMs) {
        // The timer holds whole seconds, and integer division drops the remainder, so adding 2500
        // ms adds 2 s.
        timer += timeToAddMs/1000;
        post(new Runnable() { public void run() {
            invalidate();
        }});
    }

    public synchronized void setTime(long time) {
        this.timer = time;
        post(new Runnable() { public void run() {
            invalidate();
        }});
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the flag bitmap once the view leaves the window; onAttachedToWindow loads it again.
        if (countryCodeImage != null) {
            countryCodeImage.recycle();
        }
    }

    @Override
    protected synchronized void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A flag freed when the view left a window is loaded again, so onDraw never draws it
        // recycled. Held under the lock, so no tick changes the timer that setPlayerInfo keeps.
        if (countryCodeImage != null && countryCodeImage.isRecycled()) {
            setPlayerInfo(playerName, countryCode, timer);
        }
    }

    public synchronized void startTimer() {
        stopTimer();
        // The first tick comes one second after start, then one follows every second. If the timer
        // is already at zero, the first tick cancels the schedule.
        currentFuture = scheduler.scheduleWithFixedDelay(new TimerTask() {
            @Override
            public void run() {
                synchronized (PlayerInfoView.this) {
                    // A tick that waited here while stopTimer cancelled it (cancel(true) interrupts
                    // it) does nothing, so it never touches a stopped or newly started countdown.
                    if (Thread.interrupted()) {
                        return;
                    }
                    if (timer > 0) {
                        timer -= 1;
                    } else {
                        // Cancelling from inside the tick ends the schedule. Clearing
                        // currentFuture turns the background grey and makes saveState report the
                        // clock as stopped.
                        currentFuture.cancel(false);
                        currentFuture = null;
                    }
                }
                post(new Runnable() { public void run() {
                    invalidate();
                }});
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private String timerToString() {
        final long timer = getTime();
        // For 125 s this gives mins 2 and sec 5, shown as "[2:05]". For -5 it gives mins 0 and sec
        // -5, which is clamped to 0 and shown as "[0:00]".
        long mins = timer / 60;
        long sec = timer - mins * 60;
        if (sec < 0) {
            sec = 0;
        }
        return String.format("[%d:%02d]", mins, sec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        final Paint p = new Paint();
        boolean isActive;
        synchronized (this) {
            isActive = currentFuture != null;
        }
        if (isActive) {
            // The background colour shows whether this clock is running.
            p.setShader(new LinearGradient(0,0,0, getHeight(), Color.WHITE, Color.parseColor("#d2691e"), Shader.TileMode.MIRROR));
        } else {
            p.setShader(new LinearGradient(0,0,0, getHeight(), Color.WHITE, Color.LTGRAY, Shader.TileMode.MIRROR));
        }
        canvas.drawPaint(p);

        Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);
        paint.setTextSize((getHeight()) / 1.7f);
        final String time = timerToString();
        // Ascent is negative and descent positive, so subtracting their average from half the
        // height puts the text's visual middle at the view's middle.
        float y = getHeight() / 2 - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2;
        float textLength = paint.measureText(time);
        canvas.drawText(time, 10.0f, y, paint);
        // The text starts at x 10, and a further 10-pixel gap follows it before the flag.
        textLength += 10.0f + 10.0f;
        if (countryCodeImage != null) {
            final Matrix mx = new Matrix();
            // The flag is drawn at twice its size. Shifting it up by its unscaled height centres
            // the doubled image vertically.
            mx.postScale(2.0f, 2.0f);
            mx.postTranslate(textLength, getHeight() / 2 - countryCodeImage.getHeight());
            canvas.drawBitmap(countryCodeImage, mx, paint);
            textLength += countryCodeImage.getWidth() * 2;
        }
        textLength += 15.0f;
        if (playerName != null) {
            paint.setTypeface(Typeface.SERIF);
            paint.setAntiAlias(true);
            paint.setTextSize((int) ((getHeight()) / 2.5));
            y = getHeight() / 2 - (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2;
            canvas.drawText(playerName, textLength, y, paint);
        }
    }

    private int getScreenOrientation()
    {
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        int orientation;
        // Equal sides count as square, a width smaller than the height as portrait, and anything
        // else as landscape.
        if(display.getWidth()==display.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{
            if(display.getWidth() < display.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else {
                 orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);

        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        final boolean isLandscape = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE;

        // This computes the space beside a square of the display's short side. On an 800x480
        // landscape display, w becomes 320 and h stays 480, so h/8 is 60 and is capped to 50. On a
        // 480x800 portrait display, h becomes 320, and 320/8 gives 40, which is kept.
        int h = d.getHeight();
        if (isLandscape) {
            w = d.getWidth() - d.getHeight();
        } else {
            h -= d.getWidth();
        }

        // height is a fraction of the space left beside the board, kept within limits
        h = Math.min(MAX_HEIGHT, h / 8);
        h = Math.max(MIN_HEIGHT, h);
        final Paint p = new Paint();
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setAntiAlias(true);
        p.setTextSize((int) (h / 2.5));
        // Measures the clock text plus a fixed sample string at the candidate text size. If that
        // is wider than the available width, the bar drops to MIN_HEIGHT, which is 25.
        final float width = p.measureText(timerToString() + "1234567890_qwerty");
        if (width > w) {
            h = MIN_HEIGHT;
        }

        // The width always comes from the parent's spec; w only decides the height.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }
}
