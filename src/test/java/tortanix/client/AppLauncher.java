package tortanix.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app at its launcher activity, StartGameActivity, under Robolectric (the Android host
 * here) and drives it as a user would, with the steps given in the system property app.steps,
 * separated by ';':
 * click:TEXT (a button, a dialog button, or an item of a list on the screen or in a dialog, such
 * as a preference or a choice), menu:ID (an options menu item id, e.g. chess_resign),
 * tap:SQUARE (a board square, e.g. e2), pref:KEY=VALUE (a string preference), back, wait:SECONDS.
 * After each step it prints the screen's texts and toasts and saves a picture in target/app/.
 * Not part of the test suite: run it with -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    private final Deque<Activity> screens = new ArrayDeque<>();
    private int shot;
    private int toasts;

    @Test
    public void run() throws Exception {
        screens.push(Robolectric.buildActivity(StartGameActivity.class).setup().get());
        show("start");
        for (String step : System.getProperty("app.steps", "").split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            perform(step.trim());
            show(step.trim());
        }
    }

    private void perform(String step) throws Exception {
        Activity screen = screens.peek();
        String arg = step.substring(step.indexOf(':') + 1);
        if (step.equals("back")) {
            // as on a device, back goes to a dialog that is showing (a cancellable one closes)
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else {
                screen.onBackPressed();
            }
        } else if (step.startsWith("wait:")) {
            long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
            while (System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(50);
            }
        } else if (step.startsWith("pref:")) {
            String[] kv = arg.split("=", 2);
            PreferenceManager.getDefaultSharedPreferences(screen).edit().putString(kv[0], kv[1]).commit();
        } else if (step.startsWith("menu:")) {
            int id = screen.getResources().getIdentifier(arg, "id", screen.getPackageName());
            screen.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(screen));
            screen.onOptionsItemSelected(new RoboMenuItem(id));
        } else if (step.startsWith("tap:")) {
            BoardTaps.tap((ChessboardView) screen.findViewById(R.id.game_view), arg);
        } else if (step.startsWith("click:")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View target = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), arg) : null;
            if (target == null) {
                target = find(screen.getWindow().getDecorView(), arg);
            }
            if (target == null && dialog instanceof AlertDialog) {
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && arg.contentEquals(button.getText())) {
                        target = button;
                    }
                }
            }
            if (target == null) {
                System.out.println("No '" + arg + "' on this screen.");
                return;
            }
            // as a user waits for a greyed-out button (Hint while the reply comes), up to 5 s
            for (int i = 0; i < 100 && !target.isEnabled(); i++) {
                Thread.sleep(50);
                idle();
            }
            if (!target.isEnabled()) {
                System.out.println("'" + arg + "' is disabled.");
                return;
            }
            clickItemOrView(target);
        } else {
            System.out.println("Unknown step: " + step);
        }
        idle();
    }

    /**
     * A list item (a preference, or a choice of a list dialog) is clicked through its list, as a
     * tap on a device does; any other view is clicked itself.
     */
    private void clickItemOrView(View target) {
        for (View row = target; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        target.performClick();
    }

    private View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs what the app posted, opens a started screen, and closes finished ones. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Activity screen = screens.peek();
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (!screens.isEmpty() && screens.peek().isFinishing()) {
            screens.pop();
        }
        if (next != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screens.push(Robolectric.buildActivity(type, next).setup().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else if (next != null) {
            System.out.println("Intent sent: " + next + " " + next.getExtras());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(String step) throws Exception {
        if (screens.isEmpty()) {
            System.out.println("== " + step + ": the app has closed");
            return;
        }
        Activity screen = screens.peek();
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append(" | dialog:");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("== " + step + ": " + screen.getClass().getSimpleName() + texts);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = screen.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            // a ticked check box is drawn ticked, not at the start of its animation
            root.jumpDrawablesToCurrentState();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/app");
            dir.mkdirs();
            File file = new File(dir, String.format("%02d.png", shot++));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + file);
        }
    }

    private void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(view instanceof Button ? " [" : " '").append(((TextView) view).getText())
                    .append(view instanceof Button ? "]" : "'");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
