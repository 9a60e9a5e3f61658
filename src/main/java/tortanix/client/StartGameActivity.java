/*
 * Shows the start screen, where buttons open the preferences, tactics and info screens, a web
 * page, or a new online game. The game button builds a GameStarter, passing this activity as all
 * three constructor arguments, and then waits for callbacks. Failure callbacks stop the starter
 * and post an error text to the status label through runOnUiThread, so the label changes on the UI
 * thread whichever thread reports. gameStarter is shared state, written mostly under the
 * activity's monitor. cancelGameStart stops and clears it on pause, stop and failure, and most
 * game-progress callbacks are empty.
 */
package tortanix.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import tortanix.asyncclient.exceptions.ServerConnectionFailureException;
import tortanix.asyncclient.model.ChessGameCallbacks;

import java.net.ConnectException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

/**
 * Activity to start a game. Here is a content view with a Start Game button and
 * a link to the web site.
 */
public class StartGameActivity extends Activity implements ChessGameCallbacks,
        GameStartCallback
{

    /**
     * Status label: cleared on each start click, then set from a string resource when starting
     * fails.
     */
    private TextView gameStartStatusView;

    /**
     * Non-null only while a start is under way; cancelGameStart and onGameStartCancelled set it
     * back to null.
     */
    private GameStarter gameStarter;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.game_start);

        // Open the web site
        String url = "http://www.boardsite.example";
        // Final so the click listener below can capture it; its data is set on each click.
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        final Uri siteUri = Uri.parse(url);
        gameStartStatusView = (TextView) findViewById(R.id.gameStartStatus);

        Button preferencesButton = (Button) findViewById(R.id.btnPreferences);
        preferencesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent preferencesActivity = new Intent(StartGameActivity.this,
                        ChessPreferencesActivity.class);
                StartGameActivity.this.startActivity(preferencesActivity);
            }
        });

        Button tacticsButton = (Button) findViewById(R.id.btnTactics);
        tacticsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent tacticsActivity = new Intent(StartGameActivity.this,
                        ChessTacticsActivity.class);
                StartGameActivity.this.startActivity(tacticsActivity);
            }
        });

        Button infoButton = (Button) findViewById(R.id.btnInfo);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent infoActivity = new Intent(StartGameActivity.this,
                        InfoActivity.class);
                StartGameActivity.this.startActivity(infoActivity);
            }
        });

        // Used as the Toast context, because inside the listener this refers to the listener.
        final StartGameActivity activity = this;
        Button webSiteButton = (Button) findViewById(R.id.btnChessliteWeb);
        webSiteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    browserIntent.setData(siteUri);
                    // Without an app for the view intent, startActivity throws
                    // ActivityNotFoundException, reported below with a short toast.
                    StartGameActivity.this.startActivity(browserIntent);
                } catch (ActivityNotFoundException ex)
                {
                    // Report an error
                    Toast.makeText(activity, "Browser not found.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button startGameButton = (Button) findViewById(R.id.btnStartGame);
        startGameButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clears the previous error before a new attempt.
                gameStartStatusView.setText("");
                // Locking the activity matches the synchronized failure and cancel methods, so a
                // callback cannot stop or null the starter while it is being created and started.
                synchronized (StartGameActivity.this)
                {
                    // Create a game starter.
                    gameStarter = new GameStarter(StartGameActivity.this,
                            StartGameActivity.this, StartGameActivity.this);
                    // Try to start a new game. If no immediate errors,then wait
                    // for the callback.
                    if (!gameStarter.startNewGame())
                    { // Failed to start the game.
                        // A false return is an immediate failure whose message the starter already
                        // holds; the lock is reentrant, so this synchronized call does not block.
                        StartGameActivity.this.reportGameStarterError();
                    }
                }

            }
        });
    }

    @Override
    public void onGameEnded(String move, String result, String details)
    {
        // Ignore, we don't care in this program.
    }

    @Override
    public void onMove(String move, long opponentTime)
    {
        // Ignore, we don't care in this program.
    }

    @Override
    public void onMoveDelivered()
    {
        // Ignore, we don't care in this program.
    }

    @Override
    public void onTimerLag(long timerLag)
    {
        // Ignore, we don't care in this program.
    }

    /**
     * The callbacks below are empty: this screen reacts only to failures and cancellation.
     */
    @Override
    public void onStartGameTimeout()
    {
    }

    @Override
    public void onStarted()
    {
    }

    @Override
    public void onCancelled()
    {
    }

    @Override
    public void onDrawOfferReceived()
    {
    }

    @Override
    public void onPgn(String pgn)
    {
    }

    @Override
    public void onBlackDrawOfferRejected()
    {
    }

    @Override
    public void onWhiteDrawOfferRejected()
    {
    }

    @Override
    public void onDraw(String result)
    {
    }

    @Override
    public void onWhiteWon(String result)
    {
    }

    @Override
    public void onBlackWon(String result)
    {
    }

    @Override
    public void onTimeIncrease(long timeIncreaseMs)
    {
    }

    @Override
    public void onAddTimeOfferReceived()
    {
    }

    @Override
    public void onBlackAddTimeRejected()
    {
    }

    @Override
    public void onWhiteAddTimeRejected()
    {
    }

    /**
     * The game starter has failed and set the reason already. Just report it on
     * the user interface.
     */
    private synchronized void reportGameStarterError()
    {
        // Game starter had an error. Set the label.
        final int errorString = gameStarter.getLastErrorString();
        // The resource id is read under the lock and resolved to text later on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                gameStartStatusView.setText(getString(errorString));
            }
        });
    }

    @Override
    public synchronized void onFailure(String errorMessage)
    {
        // After cancelGameStart the field is null, so a later string failure for a stopped start
        // is ignored.
        if (gameStarter != null)
        {
            cancelGameStart();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    gameStartStatusView.setText(getString(R.string.GameStartFail));
                }
            });
        }
    }

    @Override
    public synchronized void onFailure(Throwable exception)
    {
        // Unlike onFailure(String), this cancels unconditionally and then chooses the text by
        // exception type. Connection and timeout errors show ServerConnectFails, a
        // CancellationException shows nothing, and anything else shows GameStartFail.
        cancelGameStart();
        if (exception instanceof ConnectException
                || exception instanceof ServerConnectionFailureException
                || exception instanceof TimeoutException)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    gameStartStatusView.setText(getString(R.string.ServerConnectFails));
                }
            });
        }
        else if (exception instanceof CancellationException)
        {
            // This has been cancelled. Nothing to report.
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    gameStartStatusView.setText(getString(R.string.GameStartFail));
                }
            });
        }
    }

    // Must be cancelled when the activity goes in background.
    @Override
    protected void onPause()
    {
        // Stops any pending start before the activity leaves the foreground.
        cancelGameStart();
        super.onPause();
    }

    /**
     * A second call does nothing, because the first clears the field.
     */
    private synchronized void cancelGameStart()
    {
        if (gameStarter != null)
        {
            gameStarter.stop();
            gameStarter = null;
        }
    }

    @Override
    protected synchronized void onStop()
    {
        // Usually a no-op after onPause, but it also covers a start begun between pause and stop.
        cancelGameStart();
        super.onStop();
    }

    @Override
    public void onGameStartCancelled()
    {
        // Dropping the reference makes later cancelGameStart calls do nothing and makes
        // onFailure(String) ignore late failures.
        gameStarter = null;
    }
}
