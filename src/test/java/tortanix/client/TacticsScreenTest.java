/*
 * Tests the tactics screen end to end. Each test stores the level preference and the file of
 * solved problem ids before the activity is built, so the first problem shown is the unsolved one
 * at that level. Moves are made by tapping squares on the board view. The computer's replies and
 * later screen changes come from work posted to the main looper, which waitFor runs. The checks
 * read the game's FEN, the status text, toasts, dialogs and the saved file.
 */
package tortanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tortenor.ChessConstants;

@RunWith(RobolectricTestRunner.class)
public class TacticsScreenTest {
    /**
     * Set by start. Every helper below reads the activity through it, so start must run first in
     * each test.
     */
    private ActivityController<ChessTacticsActivity> controller;

    /** Sets the level and the solved problems that the screen loads when it starts. */
    private void start(String level, String solvedJson) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the level is stored before the activity is built below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tactics_level", level).commit();
        // MODE_PRIVATE replaces any existing file, so each test starts from exactly the ids it
        // passes.
        try (FileOutputStream out = app.openFileOutput(TacticsManager.FILENAME_TACTICS_MANAGER_SOLVED_PROBLEMS, Context.MODE_PRIVATE)) {
            out.write(solvedJson.getBytes(StandardCharsets.UTF_8));
        }
        controller = Robolectric.buildActivity(ChessTacticsActivity.class).setup();
    }

    private ChessTacticsActivity screen() {
        return controller.get();
    }

    private ChessboardView board() {
        return screen().findViewById(R.id.game_view);
    }

    private String fen() {
        return board().getGame().toFEN();
    }

    private String status() {
        return ((TextView) screen().findViewById(R.id.tactics_status)).getText().toString();
    }

    private void click(int id) {
        // Fails first if the button is not visible, so clicking a button the user could not see
        // never lets a test pass.
        assertEquals(View.VISIBLE, screen().findViewById(id).getVisibility());
        screen().findViewById(id).performClick();
    }

    /** Timers post to the main looper: wait for them as the user would. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds, each followed by running whatever the
        // looper has queued. The assert after the loop reports a timeout as a failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void move(String from, String to) {
        BoardTaps.tap(board(), from);
        BoardTaps.tap(board(), to);
    }

    private boolean whiteToMove() {
        return board().getGame().getTurn() == ChessConstants.Color.WHITE;
    }

    @Test
    public void solvesTwoMoverByTapsAgainstTheDefender() throws Exception {
        // 201 is the only unsolved two-mover: 1.Rg1! c2/Kh6/Kh4 2.h8=Q#
        start("Normal", "[\"202\",\"203\",\"204\",\"205\",\"206\"]");
        String start = "8/7P/3B4/1K5k/8/2p5/8/3R4 w - - 0 1";
        assertEquals(start, fen());
        assertEquals("White to move.", status());

        move("d1", "d2");
        assertEquals("Invalid move.", ShadowToast.getTextOfLatestToast());
        assertEquals(start, fen());

        move("d1", "g1");
        // Right after the key move Black is on move, and the hint button stays disabled until the
        // reply is played.
        assertEquals("8/7P/3B4/1K5k/8/2p5/8/6R1 b - - 1 1", fen());
        assertFalse(screen().findViewById(R.id.hint_tactic).isEnabled());
        waitFor(this::whiteToMove);
        // The three placements are the defences c2, Kh6 and Kh4. Only the placement field is
        // compared, because the move counters differ between the replies.
        assertTrue(Arrays.asList("8/7P/3B4/1K5k/8/8/2p5/6R1", "8/7P/3B3k/1K6/8/2p5/8/6R1", "8/7P/3B4/1K6/7k/2p5/8/6R1")
                .contains(fen().split(" ")[0]));
        assertTrue(screen().findViewById(R.id.hint_tactic).isEnabled());

        move("h7", "h8");
        // Pushing to h8 opens the promotion dialog. The FEN check after it confirms that item 0
        // gave a queen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(fen().startsWith("7Q/"));
        assertTrue(board().getGame().isMate());
        assertEquals("Solved!", status());
        assertEquals("Solved!", ShadowToast.getTextOfLatestToast());
        // The solved id must be written back to the same file that start filled.
        String saved = new String(Files.readAllBytes(screen().getFileStreamPath(TacticsManager.FILENAME_TACTICS_MANAGER_SOLVED_PROBLEMS).toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"201\""));

        // After the solve the status returns to "White to move." only after a delay, with White on
        // move and the back button shown.
        waitFor(() -> "White to move.".equals(status()));
        assertTrue(whiteToMove());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.back_tactic).getVisibility());
    }

    @Test
    public void promotionChosenInTheDialogSolvesOneMover() throws Exception {
        // 103 is the only unsolved one-mover: 1.fxg8=Q#
        start("Easy", "[\"101\",\"102\",\"104\"]");
        assertEquals("6rk/5P1p/5K2/p2B4/P7/8/8/8 w - - 0 1", fen());
        move("f7", "g8");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picks the Queen item by its label rather than by its position in the list.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf("Queen"));
        assertTrue(fen().startsWith("6Qk/"));
        assertEquals("Solved!", status());
    }

    @Test
    public void levelHintRecreateResetBackAndDone() throws Exception {
        // Unsolved: 203 at Normal; 303 and 304 at Hard.
        start("Normal", "[\"201\",\"202\",\"204\",\"205\",\"206\",\"301\",\"302\"]");
        assertEquals("kN6/5R2/3B1p2/8/2p5/8/K7/8 w - - 0 1", fen());
        // The level is changed after start, and the FEN read next must be one of the two unsolved
        // Hard problems, so the screen picks up the change without being rebuilt.
        PreferenceManager.getDefaultSharedPreferences(screen()).edit().putString("tactics_level", "Hard").commit();
        String first = fen();
        // Whichever of 303 and 304 came first, the other one is what the new button must load
        // later.
        String second = first.equals(P303) ? P304 : P303;
        assertTrue(first, first.equals(P303) || first.equals(P304));

        click(R.id.hint_tactic);
        // A hint plays White's move at once and leaves Black's reply to a timer.
        assertFalse(whiteToMove());
        waitFor(this::whiteToMove);
        String played = fen();
        // Recreating the activity must keep the position reached, and reset must then bring back
        // the problem's start.
        controller.recreate();
        assertEquals(played, fen());
        click(R.id.reset_tactic);
        assertEquals(first, fen());

        // Hints play the solution; the last one solves the problem, and no next one comes by itself.
        while (!"Solved!".equals(status())) {
            click(R.id.hint_tactic);
            // Waits for either White's next turn or the solve, because no reply follows the final
            // hint.
            waitFor(() -> whiteToMove() || "Solved!".equals(status()));
        }
        assertTrue(board().getGame().isMate());
        // new loads the other Hard problem, back returns to the one just solved, and
        // finished_previous_tactic goes forward to the second one again.
        click(R.id.new_tactic);
        assertEquals(second, fen());
        click(R.id.back_tactic);
        assertEquals(first, fen());
        click(R.id.finished_previous_tactic);
        assertEquals(second, fen());
    }

    @Test
    public void boardLeftAndAttachedToItsWindowAgainStillDraws() throws Exception {
        // With an empty solved list every Easy problem is unsolved, and which one loads does not
        // matter here.
        start("Easy", "[]");
        ChessboardView board = board();
        ViewGroup parent = (ViewGroup) board.getParent();
        int index = parent.indexOfChild(board);
        // Takes the board off its window and puts it back at the same index. The test passes if
        // drawing afterwards throws nothing.
        parent.removeView(board);
        parent.addView(board, index);
        board.draw(new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Start positions of Hard problems 303 and 304, compared whole with the FEN read from the
     * board.
     */
    private static final String P303 = "8/k2B4/p7/K7/8/8/7R/8 w - - 0 1";
    private static final String P304 = "8/4p3/5Q2/8/4K3/8/4k3/8 w - - 0 1";
}
