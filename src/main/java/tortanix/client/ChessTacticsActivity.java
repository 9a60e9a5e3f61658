package tortanix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import tortenor.ChessConstants;
import tortenor.ChessMove;
import tortenor.ChessProblemTracker;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ChessTacticsActivity extends Activity implements ChessActivitySupport, TacticsSupport {

    private static final Random random = new Random();
    private static final Timer timer = new Timer();

    // Promotion dialog
    private static final int PROMOTION_DIALOG = 100;

    private ChessboardView chessView;
    private ChessGameSettings gameSettings;
    private ChessProblemTracker currentTracker;
    private TextView textView;
    private Button newButton, resetButton, backButton, skipButton, hintButton, donePreviousTacticButton;
    private boolean promotionDialogActive;

    public static final String NEW_BUTTON_VISIBILITY_STATE = "newButtonVisibility";
    public static final String RESET_BUTTON_VISIBILITY_STATE = "resetButtonVisibility";
    public static final String BACK_BUTTON_VISIBILITY_STATE = "backButtonVisibility";
    public static final String SKIP_BUTTON_VISIBILITY_STATE = "skipButtonVisibility";
    public static final String HINT_BUTTON_VISIBILITY_STATE = "hintButtonVisibility";
    public static final String DONE_ANALYSIS_BUTTON_VISIBILITY_STATE = "doneAnalysisButtonVisibilityState";
    public static final String TEXT_VIEW_STATE = "textViewState";
    public static final String PROMOTION_DIALOG_ACTIVE_STATE = "promotionDialogActive";
    public static final String CURRENT_TRACKER_STATE = "currentTracker";

    private static final String CHESSBOARD_VIEW_STATE = "chessboardView";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tactics);

        // Create text view
        textView = (TextView) findViewById(R.id.tactics_status);
        textView.setText(getString(R.string.WhiteToMove)); // Hard code to white because that's all we support for now

        // Create new button
        newButton = (Button) findViewById(R.id.new_tactic);
        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setNewProblem();
            }
        });
        newButton.setVisibility(View.GONE); // Only show new button after a tactic is solved

        // Create done with previous analysis problem button
        donePreviousTacticButton = (Button) findViewById(R.id.finished_previous_tactic);
        donePreviousTacticButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finishAnalysisPreviousProblem();
            }
        });

        // Create reset button
        resetButton = (Button) findViewById(R.id.reset_tactic);
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                resetProblem();
            }
        });

        // Create back button
        backButton = (Button) findViewById(R.id.back_tactic);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                analyzePreviousProblem();
            }
        });

        // Create skip button
        skipButton = (Button) findViewById(R.id.skip_tactic);
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                skipCurrentProblem();
            }
        });

        // Create hint button
        hintButton = (Button) findViewById(R.id.hint_tactic);
        hintButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hintCurrentProblem();
            }
        });

        // Get the board view and configure
        chessView = (ChessboardView) findViewById(R.id.game_view);
        try {
            final PieceManager pieceManager = new PieceManager(this);
            chessView.setPieceManager(pieceManager);
        } catch (Exception e) {
            Log.e("ChessTacticsActivity", "Failure to load piece manager");
            Log.e("ChessTacticsActivity", e.toString());
            // Returning here leaves no tracker created and no problem loaded.
            return;
        }
        chessView.setChessActivitySupport(this);
        chessView.requestFocus();
        chessView.setFocusable(true);
        chessView.setFocusableInTouchMode(true);

        gameSettings = chessView.getSettings();
        // Registers this activity so onTacticsLevelChanged runs when the level setting changes.
        gameSettings.addTacticsSupportListener(this);
        chessView.setPlaySide(true);

        if (savedInstanceState != null) {
            // On recreation, the tracker, buttons and text come from the bundle. restoreState also
            // loads TacticsManager, which this branch would otherwise skip.
            restoreState(savedInstanceState);
        } else {
            try {
                // A load failure is only logged. A problem is still requested below.
                TacticsManager.getInstance().load(this);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ChessTacticsActivity", "Exception while loading tactics manager " + e.toString());
            }

            backButton.setVisibility(View.GONE); // Start up with no back button
            donePreviousTacticButton.setVisibility(View.GONE);
            setNextProblem(false); // Set the first problem
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Indicates whether or not the suggested move from the user is legal.
     */
    public boolean canMakeMove(String lanNotation)
    {
        // The move is applied to the tracker here, while it is being validated. moveCompleted is
        // called only later, from makeMove, which finishes the same user move.
        boolean result = currentTracker.isValidMove(new ChessMove(lanNotation, ChessConstants.Color.WHITE, ChessConstants.MoveFormat.LAN));
        if (!result)
            Toast.makeText(getBaseContext(), R.string.InvalidMove, Toast.LENGTH_SHORT).show();
        else
        {
            currentTracker.makeMove(new ChessMove(lanNotation, ChessConstants.Color.WHITE, ChessConstants.MoveFormat.LAN), false);
        }
        return result;
    }

    /**
     * Allows moves from the user.
     */
    public void makeMove(String lanNotation)
    {
        resetButton.setVisibility(View.VISIBLE); // Allow reset after a move (also if we are doing analysis)
        Log.i("ChessTacticsActivity", String.format("Making move '%s' in for problem '%s'", lanNotation, currentTracker.problem.id));

        // Move is completed, tell tracker
        currentTracker.moveCompleted();

        // Check for problem solved
        if (currentTracker.isDone())
        {
            // true lets problemSolved load the next problem on its own. The hint path passes
            // false.
            problemSolved(true);
        }
        else
        {
            scheduleOpponentsMove();
        }

    }

    /**
     * Only enabled state changes here. Which buttons show in each mode is controlled through
     * visibility.
     */
    private void disableButtons()
    {
        hintButton.setEnabled(false);
        backButton.setEnabled(false);
        newButton.setEnabled(false);
        skipButton.setEnabled(false);
        resetButton.setEnabled(false);
        donePreviousTacticButton.setEnabled(false);
    }

    private void enableButtons()
    {
        hintButton.setEnabled(true);
        backButton.setEnabled(true);
        newButton.setEnabled(true);
        skipButton.setEnabled(true);
        resetButton.setEnabled(true);
        donePreviousTacticButton.setEnabled(true);
    }

    /**
     * Schedules a move to be made by the computer (i.e., the side that is needs to defend).  Often times a given
     * ChessProblem will contain multiple moves that can be made in response to our move.  For this application, we choose
     * a move at random to make.
     */
    private void scheduleOpponentsMove()
    {
        // Buttons stay disabled until the reply is made, so reset, hint, skip, back or new cannot
        // replace currentTracker while the task is pending. The task reads currentTracker only
        // when it runs.
        disableButtons();
        // The shared Timer runs this on its own thread after one animation delay. All tracker and
        // view work is posted back to the UI thread.
        timer.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Set<ChessMove> moves = currentTracker.getMoves();

                        // Get a random index into the array and grab the correponding move
                        final int moveIndex = random.nextInt(moves.size());
                        final ChessMove opponentMove = (ChessMove)moves.toArray()[moveIndex];

                        // Make the move
                        try
                        {
                            currentTracker.makeMove(opponentMove, false);
                        }
                        catch (RuntimeException e)
                        {
                            Log.e("ChessTacticsActivity", "Failure to make opponent move in problem " + currentTracker.problem.id);
                            // Rethrown after logging, so the failure surfaces on the UI thread
                            // with the problem id already in the log.
                            throw e;
                        }
                        chessView.makeOpponentsMove(opponentMove.getLAN());

                        // Move complete, tell tracker
                        currentTracker.moveCompleted();

                        // Enable buttons
                        enableButtons();
                    }
                });
            }
        }, PieceMoveAnimation.getAnimationDelay(gameSettings));
    }

    /**
     * Shows the promotion dialog
     */
    public void showPromotionDialog()
    {
        // The flag is saved with the instance state and cleared only when a piece is chosen.
        promotionDialogActive = true;
        showDialog(PROMOTION_DIALOG);
    }

    /**
     * Doesn't apply for tactics
     */
    public void updateCapturedPieces() {
    }

    /**
     * Called when the "new" button is pressed to get a new tactic
     */
    private void setNewProblem()
    {
        // If TacticsManager are browing previous problems, we will have to enable the back button, otherwise disable it
        if (TacticsManager.getInstance().hasPreviousProblem(this))
            backButton.setVisibility(View.VISIBLE);
        else
            backButton.setVisibility(View.GONE);

        setNextProblem(false);
    }

    /**
     * Called when the "skip" button is pressed to skip the current tactic without marking it complete.
     */
    private void skipCurrentProblem()
    {
        setNextProblem(false);
    }

    /**
     * Called when the "Done" button is pressed to finish a analysis of a previous move
     */
    private void finishAnalysisPreviousProblem()
    {
        donePreviousTacticButton.setVisibility(View.GONE);
        // This is the only caller that passes true for useSavedProblem.
        setNextProblem(true);
    }

    /**
     * Called when the "hint" button is pressed to get a hint about how to solve the current problem.
     */
    private void hintCurrentProblem()
    {
        // Plays one of the tracker's expected moves for the user, picked at random. moves must not
        // be empty here either.
        Set<ChessMove> moves = currentTracker.getMoves();

        // Get a random index into the array and grab the correponding move
        int moveIndex = random.nextInt(moves.size());
        ChessMove myMove = (ChessMove)moves.toArray()[moveIndex];

        // Set reset visibility
        resetButton.setVisibility(View.VISIBLE);

        // Make move
        chessView.makeMyMove(myMove.getLAN());
        currentTracker.makeMove(myMove, false);

        // Move complete, tell tracker
        currentTracker.moveCompleted();

        // Check for problem solved
        if (currentTracker.isDone())
        {
            // A problem finished by a hint is still reported as solved, but the next problem is
            // not loaded automatically.
            problemSolved(false);
        }
        else
        {
            scheduleOpponentsMove();
        }
    }

    private void problemSolved(boolean goToNextProblem)
    {
        hintButton.setVisibility(View.GONE);
        resetButton.setVisibility(View.VISIBLE);
        textView.setText(getString(R.string.Solved));
        Toast.makeText(getBaseContext(), R.string.Solved, Toast.LENGTH_SHORT).show();

        // The Done button is visible only while an earlier problem is being analysed. Solving that
        // problem is not reported or saved, the skip and new buttons are left alone, and no next
        // problem is scheduled.
        if (donePreviousTacticButton.getVisibility() != View.VISIBLE)
        {
            // Report to tactics manager factory
            TacticsManager.getInstance().problemSolved(this, currentTracker.problem);
            try {
                TacticsManager.getInstance().save(this);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ChessTacticsActivity", "Exception while saving tactics manager " + e.toString());
            }

            // Update buttons
            skipButton.setVisibility(View.GONE);
            newButton.setVisibility(View.VISIBLE);

            // Only a move the user made lands here with true. With an animation delay of 500 ms,
            // for example, the next problem loads after 2000 ms.
            if (goToNextProblem)
            {
                // Schedule new problem in 4 move animation times. New, Back, Reset or a level
                // change before then replace or reset the solved tracker, and nothing follows.
                final ChessProblemTracker solvedTracker = currentTracker;
                timer.schedule(new TimerTask() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (currentTracker == solvedTracker && currentTracker.isDone())
                                    setNextProblem(false);
                            }
                        });
                    }
                }, PieceMoveAnimation.getAnimationDelay(gameSettings) * 4);
            }
        }
    }

    private void analyzePreviousProblem()
    {
        // Show the analysis problem
        textView.setText(getString(R.string.WhiteToMove));

        try
        {
            // Replaces the current tracker with the problem at TacticsManager's browsing position.
            // Any failure becomes a RuntimeException.
            currentTracker = new ChessProblemTracker(TacticsManager.getInstance().previousProblem(this), true);
            chessView.setGame(currentTracker.game);
            chessView.invalidate();
        }
        catch (Exception e)
        {
            Log.e("ChessTacticsActivity", e.toString());
            throw new RuntimeException(e);
        }

        // Update the buttons
        newButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        hintButton.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.GONE);
        donePreviousTacticButton.setVisibility(View.VISIBLE);

        // If TacticsManager are browing previous problems, we will have to enable the back button, otherwise disable it
        if (TacticsManager.getInstance().hasPreviousProblem(this))
            backButton.setVisibility(View.VISIBLE);
        else
            backButton.setVisibility(View.GONE);
    }

    /**
     * Called when the "reset" button is pressed to reset the current tactic
     */
    private void resetProblem()
    {
        // Update the buttons
        newButton.setVisibility(View.GONE);
        // Skip is offered only for the current problem, never while analysing an earlier one.
        if (donePreviousTacticButton.getVisibility() != View.VISIBLE)
            skipButton.setVisibility(View.VISIBLE);
        hintButton.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.GONE);

        // Reset message
        textView.setText(getString(R.string.WhiteToMove));

        try
        {
            currentTracker.reset();
            // The view is handed the tracker's game again after reset and redrawn.
            chessView.setGame(currentTracker.game);
            chessView.invalidate();
            enableButtons();
        }
        catch (Exception e)
        {
            Log.e("ChessTacticsActivity", e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the next tactic and manipulates the screen accordingly
     */
    private void setNextProblem(boolean useSavedProblem)
    {
        // Browsing is reset before hasPreviousProblem is asked, so the back button reflects the
        // reset position.
        TacticsManager.getInstance().resetProblemBrowsing(this); // Since we are getting a new problem, reset any browsing (user may have aborted browsing to go to a new problem)
        // Buttons are re-enabled only after the new problem is loaded. If nextProblem throws, they
        // stay disabled and the RuntimeException propagates.
        disableButtons();

        // If TacticsManager are browing previous problems, we will have to enable the back button, otherwise disable it
        if (TacticsManager.getInstance().hasPreviousProblem(this))
            backButton.setVisibility(View.VISIBLE);
        else
            backButton.setVisibility(View.GONE);

        // Update the buttons
        newButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.VISIBLE);
        hintButton.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.GONE);

        // Reset message
        textView.setText(getString(R.string.WhiteToMove));

        try
        {
            currentTracker = new ChessProblemTracker(TacticsManager.getInstance().nextProblem(useSavedProblem, gameSettings.getTacticsLevel(), this), true);
            chessView.setGame(currentTracker.game);
            chessView.invalidate();
            enableButtons();
        }
        catch (Exception e)
        {
            Log.e("ChessTacticsActivity", e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * Called when creating a dialog
     */
    public Dialog onCreateDialog(int id)
    {
        // Unknown ids return null.
        AlertDialog newDialog = null;

        if (id == PROMOTION_DIALOG)
        {
            // Create the dialog
            final CharSequence[] items = { getString(R.string.Queen), getString(R.string.Rook), getString(R.string.Bishop), getString(R.string.Knight) };

            // Not cancelable, so the dialog closes only through a selection, which clears
            // promotionDialogActive.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.PromoteDialogTitle)
                    .setCancelable(false)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            ChessConstants.Piece promotedPiece;
                            // The indices follow the order of items above. Reordering one means
                            // reordering the other.
                            switch(item)
                            {
                                case 0:
                                    promotedPiece = ChessConstants.Piece.QUEEN;
                                    break;
                                case 1:
                                    promotedPiece = ChessConstants.Piece.ROOK;
                                    break;
                                case 2:
                                    promotedPiece = ChessConstants.Piece.BISHOP;
                                    break;
                                case 3:
                                    promotedPiece = ChessConstants.Piece.KNIGHT;
                                    break;
                                default:
                                    throw new IllegalStateException("Illegal dialog selection");
                            }
                            promotionDialogActive = false;
                            chessView.promotionSelected(promotedPiece);
                        }
                    });
            newDialog = builder.create();
        }
        return newDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tactics_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Unhandled items also return true, so they are reported as consumed.
        switch (item.getItemId()) {
            case R.id.chess_preferences:
                Intent intent = new Intent(this, ChessPreferencesActivity.class);
                startActivity(intent);
                return true;
        }
        return true;
    }

    /**
     * Notification that the tactics level has changed
     */
    public void onTacticsLevelChanged()
    {
        // If user has a what if going, don't change the problem
        if (donePreviousTacticButton.getVisibility() == View.VISIBLE)
            TacticsManager.getInstance().resetSavedProblem(this);
        else
            setNextProblem(false);
    }

    /**
     * Saves the state of the activity
     */
    @Override
    synchronized protected void onSaveInstanceState(Bundle outState) {

        // This method and restoreState both synchronize on the activity, so a save and a restore
        // never overlap. An exception partway leaves outState only partly filled.
        try
        {
            outState.putBundle(CHESSBOARD_VIEW_STATE, chessView.saveState());
            outState.putBoolean(PROMOTION_DIALOG_ACTIVE_STATE, promotionDialogActive);

            // The tracker goes into the bundle as Java-serialized bytes, so ChessProblemTracker
            // and everything it references must be Serializable. Otherwise writeObject throws and
            // none of the button or text state below gets saved.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(os);
            try
            {
                oos.writeObject(currentTracker);
                // Closing the object stream flushes its buffer into os. toByteArray must come
                // after this, or the saved bytes can be incomplete.
                oos.close();
                os.close();
                outState.putByteArray(CURRENT_TRACKER_STATE, os.toByteArray());
            }
            finally
            {
                try {
                    os.close();
                } catch (Exception ignore) {}
                try {
                    oos.close();
                } catch (Exception ignore) {}
            }

            outState.putInt(BACK_BUTTON_VISIBILITY_STATE, backButton.getVisibility());
            outState.putInt(NEW_BUTTON_VISIBILITY_STATE, newButton.getVisibility());
            outState.putInt(SKIP_BUTTON_VISIBILITY_STATE, skipButton.getVisibility());
            outState.putInt(HINT_BUTTON_VISIBILITY_STATE, hintButton.getVisibility());
            outState.putInt(RESET_BUTTON_VISIBILITY_STATE, resetButton.getVisibility());
            outState.putInt(DONE_ANALYSIS_BUTTON_VISIBILITY_STATE, donePreviousTacticButton.getVisibility());
            outState.putCharSequence(TEXT_VIEW_STATE, textView.getText());
            outState.putBoolean(PROMOTION_DIALOG_ACTIVE_STATE, promotionDialogActive);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("PlayChessGameActivity", "Exception white saving state " + e.toString());
        }
    }

    /**
     * Restores the state of the activity
     */
    private synchronized void restoreState(Bundle savedInstanceState) {

        // Failures are logged and swallowed. Fields not yet restored keep what onCreate set, and
        // currentTracker stays null if the byte array is missing, because ByteArrayInputStream
        // rejects null.
        try
        {
            Bundle chessboardViewState = savedInstanceState.getBundle(CHESSBOARD_VIEW_STATE);
            if (chessboardViewState != null)
                chessView.restoreState(chessboardViewState);

            ByteArrayInputStream is = new ByteArrayInputStream(savedInstanceState.getByteArray(CURRENT_TRACKER_STATE));
            ObjectInputStream ois = new ObjectInputStream(is);
            try
            {
                currentTracker = (ChessProblemTracker)ois.readObject();
                // The tracker's game is replaced with the board view's restored game, so the board
                // and the tracker share one object and whatever game was deserialized is dropped.
                // This only works because the view state is restored above, before this line.
                currentTracker.game = chessView.getGame();
            }
            finally
            {
                try {
                    is.close();
                } catch (Exception ignore) {}
                try {
                    ois.close();
                } catch (Exception ignore) {}
            }

            promotionDialogActive = savedInstanceState.getBoolean(PROMOTION_DIALOG_ACTIVE_STATE);
            backButton.setVisibility(savedInstanceState.getInt(BACK_BUTTON_VISIBILITY_STATE));
            newButton.setVisibility(savedInstanceState.getInt(NEW_BUTTON_VISIBILITY_STATE));
            skipButton.setVisibility(savedInstanceState.getInt(SKIP_BUTTON_VISIBILITY_STATE));
            hintButton.setVisibility(savedInstanceState.getInt(HINT_BUTTON_VISIBILITY_STATE));
            resetButton.setVisibility(savedInstanceState.getInt(RESET_BUTTON_VISIBILITY_STATE));
            donePreviousTacticButton.setVisibility(savedInstanceState.getInt(DONE_ANALYSIS_BUTTON_VISIBILITY_STATE));
            textView.setText(savedInstanceState.getCharSequence(TEXT_VIEW_STATE));

            TacticsManager.getInstance().load(this);
            // A reply still pending when the activity was recreated is made on this instance.
            if (!currentTracker.isDone() && currentTracker.game.getTurn() == ChessConstants.Color.BLACK)
                scheduleOpponentsMove();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("ChessTacticsActivity", "Exception white restoring state " + e.toString());
        }
    }

}
