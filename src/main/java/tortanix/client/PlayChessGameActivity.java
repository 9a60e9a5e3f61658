/*
 * Runs one online chess game on screen. It builds the board, the two player clocks and the
 * captured-piece view, takes server events through the ChessGame callbacks, and turns user actions
 * into ChessGame calls: moves, resign, cancel, draw and time offers, and PGN export. Volatile
 * flags such as gameEnded, gameStarted, waitingForOpponent and the offer flags record where the
 * game stands, and many handlers lock the activity and check gameEnded first so late events are
 * ignored. Callbacks and the wait timer may run off the UI thread, so view and menu changes are
 * posted with runOnUiThread. State is saved in onSaveInstanceState and read back from onCreate
 * through restoreState, which rebuilds the ChessGame from its serialized bytes.
 */
package tortanix.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import tortanix.asyncclient.ChessGame;
import tortanix.asyncclient.continuation.ConnectionRestoreContinuation;
import tortanix.asyncclient.continuation.PgnExportContinuation;
import tortanix.asyncclient.model.ChessGameCallbacks;

import tortenor.ChessConstants;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the board support, the game-event callback and the game-start callback at once, so
 * this single instance is handed to ChessGame, GameStarter and the board view.
 */
public class PlayChessGameActivity extends ActionBarActivity
        implements ChessActivitySupport, ChessGameCallbacks, GameStartCallback {
    /**
     * Milliseconds (30 * 1000 = 30 s), passed to waitRestoreConnection as the overall restore
     * timeout.
     */
    public static final int CONNECTION_RESTORE_TIMEOUT = 30 * 1000;
    /**
     * Milliseconds (3 * 1000 = 3 s), passed to waitRestoreConnection as the latency tolerance.
     */
    public static final int LATENCY_TOLERANCE = 3 * 1000;
    /**
     * Seconds, not milliseconds: waitForOpponentToStart schedules its cancel check with
     * TimeUnit.SECONDS.
     */
    public static final int OPPONENT_WAIT_DELAY = 10;

    /**
     * One shared thread, static so it is not tied to a single activity instance; it runs the
     * opponent-wait check, which therefore executes off the UI thread.
     */
    final static ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);

    /**
     * Constant names must match the strResult strings given to onGameEnded, which parses them with
     * valueOf; an unknown string throws IllegalArgumentException there.
     */
    public enum GameResult {
        DRAW,
        WHITE_WON,
        BLACK_WON,
        CANCELED;
    }

    /**
     * Parsed from the details strings with valueOf in isGameEndDueToMove and
     * showGameResultDetails; both catch the exception for an unknown or null string and only log
     * it.
     */
    public enum GameEnd {
        DRAW_OFFER,
        THREEFOLD_REPETITION,
        STALEMATE,
        MATE,
        FIFTY_MOVES,
        OUT_OF_TIME,
        RESIGN,
        CANCELLED,
        INSUFFICIENT_MATERIAL,
        OPPONENT_DISCONNECTED;
    }

    /**
     * Link to the server game, created in onCreate or restoreState; every user action and
     * lifecycle step goes through it.
     */
    private ChessGame game;
    /**
     * Last opponent move applied to the board; onMove compares each incoming move with it so the
     * same move delivered twice is played once. Cleared by endGame.
     */
    private String lastOpponentMove;
    /**
     * Move sent but not yet confirmed by onMoveDelivered; a successful connection restore resends
     * it through makeMove. Null when nothing is pending.
     */
    private String myLastMove;

    private ChessboardView chessView;
    private PlayerInfoView opponentInfoView;
    private PlayerInfoView myInfoView;
    private CapturedPiecesView capturedPiecesView;
    private TextView gameStatusView;
    /**
     * Non-null exactly while the connection-restore dialog is up; onTimerLag checks it to avoid
     * opening a second dialog, and onSaveInstanceState saves whether it is set.
     */
    private volatile ProgressDialog connectionRestoreDialog;
    /**
     * Non-null while a new-game search runs; onFailure uses it to tell start failures apart from
     * failures of the running game.
     */
    private GameStarter gameStarter;
    private PieceManager pieceManager;
    private Button acceptDrawButton;
    private Button rejectDrawButton;
    private Button acceptTimeAddButton;
    private Button rejectTimeAddButton;

    /**
     * Taken from the board view in onCreate; showToast reads it, so it has to be assigned before
     * any toast is shown.
     */
    private ChessGameSettings gameSettings;

    /**
     * When true, onFailure also shows the error text as a toast.
     */
    private boolean debug = false;
    /**
     * When true, updateButtons shows all four accept/reject buttons whatever offers are pending.
     */
    private boolean debugShowAlButtons = false;

    private Menu menu;

    /**
     * Set to true only by endGame, or read back by restoreState; once true, the offer, move and
     * result callbacks return early and the menu offers a new opponent instead of game actions.
     */
    private volatile boolean gameEnded = false;
    /**
     * An open offer from the opponent; together with hisTimeAddOffer it decides which
     * accept/reject buttons updateButtons shows.
     */
    private volatile boolean hisDrawOffer = false;
    /**
     * This player's own open offer; cleared by the matching rejection callback, by onTimeIncrease
     * for time offers and by endGame.
     */
    private volatile boolean myDrawOffer = false;
    private volatile boolean hisTimeAddOffer = false;
    private volatile boolean myTimeAddOffer = false;
    /**
     * Set by onStarted and by endGame; the opponent-wait check cancels the game only while this is
     * false.
     */
    private volatile boolean gameStarted = false;
    /**
     * Starts true and is cleared by onStarted and endGame; with gameStarted it decides whether the
     * wait timer is armed in onCreate and whether it cancels.
     */
    private volatile boolean waitingForOpponent = true;

    /**
     * Bundle keys shared by onSaveInstanceState and restoreState; each value must be written and
     * read under the same key.
     */
    public static final String CONNECTION_RESTORE_IN_PROGRESS =
            "connectionRestoreInProgress";
    public static final String START_GAME_IN_PROGRESS_STATE =
            "startGameInProgressState";
    public static final String WAITING_FOR_OPPONENT =
            "waitingForOpponent";
    public static final String GAME_STARTED =
            "gameStarted";
    public static final String CHESSBOARD_VIEW_STATE = "chessboardView";
    public static final String OPPONENT_PLAYER_INFO_VIEW_STATE = "opponentPlayerInfoViewState";
    public static final String MY_PLAYER_INFO_VIEW_STATE = "myPlayerInfoViewState";
    public static final String PROMOTION_DIALOG_ACTIVE_STATE = "promotionDialogActive";
    /**
     * Request code passed to showDialog and matched in onCreateDialog.
     */
    private static final int PROMOTION_DIALOG = 100;
    /**
     * True from showPromotionDialog until a piece is picked; saved and restored with the rest of
     * the state.
     */
    private boolean promotionDialogActive;
    public static final String GAME_STATUS_STATE = "gameStatus";
    public static final String GAME_ENDED_STATE = "gameEnded";
    public static final String HIS_DRAW_OFFER_STATE = "hisDrawOfferState";
    public static final String MY_DRAW_OFFER_STATE = "myDrawOfferState";
    public static final String HIS_TIME_ADD_OFFER_STATE = "hisTimeAddOfferState";
    public static final String MY_TIME_ADD_OFFER_STATE = "myTimeAddOfferState";
    public static final String MY_LAST_MOVE = "myLastMove";
    public static final String LAST_OPPONENT_MOVE = "lastOpponentMove";
    public static final String SERVER_CHESS_GAME_STATE = "serverChessGame";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before the findViewById calls below can return the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        chessView = (ChessboardView) findViewById(R.id.game_view);
        opponentInfoView = (PlayerInfoView) findViewById(R.id.opponent_info);
        myInfoView = (PlayerInfoView) findViewById(R.id.my_info);
        capturedPiecesView = (CapturedPiecesView) findViewById(R.id.captured_pieces);
        gameStatusView = (TextView) findViewById(R.id.game_status);
        acceptDrawButton = (Button) findViewById(R.id.accept_draw);
        rejectDrawButton = (Button) findViewById(R.id.reject_draw);
        acceptTimeAddButton = (Button) findViewById(R.id.accept_add_time);
        rejectTimeAddButton = (Button) findViewById(R.id.reject_add_time);

        // Listeners are attached once here; whether the buttons are visible is decided later by
        // updateButtons.
        initAcceptRejectButtons();
        getSupportActionBar().setTitle("Nexus Chess");

        // Any exception while loading piece images or building the game lands in the catch; for
        // example an intent without extras makes getExtras() return null and throws here.
        try {
            pieceManager = new PieceManager(this);
            chessView.setPieceManager(pieceManager);

            capturedPiecesView.setPieceManager(pieceManager);

            // A saved Bundle means the activity is being recreated, so game and view state come
            // from restoreState, which also starts the game, instead of from the intent.
            if (savedInstanceState != null) {
                restoreState(savedInstanceState);
            } else {
                // Serialized game handed over by the calling activity under the "chessGame" extra.
                game = new ChessGame(getIntent().getExtras().getByteArray(
                        "chessGame"), this);
                opponentInfoView.setPlayerInfo(game.getOpponentName(), game.getOpponentCountryCode(), game.getTime());
                myInfoView.setPlayerInfo(game.getMyName(), game.getMyCountryCode(), game.getTime());
                chessView.setPlaySide(game.isWhite());
                // Input stays off until onStarted or an opponent move turns it on.
                chessView.enableInput(false);
                // Reports this side as ready to the server; onStarted is the callback that later
                // enables input and starts the clocks.
                game.playerReady();
            }
        } catch (Exception e) {
            // Reports through the normal failure path, which ends the game when no game start is
            // in progress.
            onFailure(e);
            setGameStatus("Game cannot be played");

            // Builds a game and player info from fixed values so that the rest of onCreate,
            // onStart and onDestroy still have a non-null game and filled player views to work on.
            game = new ChessGame("na", this, "na", false, false, false);
            opponentInfoView.setPlayerInfo("na1", "ru", 900L);
            myInfoView.setPlayerInfo("na2", "ax", 900L);
        }

        //hide the action bar on phones that have a permanent menu button
        ViewConfiguration config = ViewConfiguration.get(this);
        // On devices with a hardware menu key the menu opens from that key, so the action bar is
        // hidden.
        boolean hasHardwareButton = hasPermanentMenuKey(config);
        if (hasHardwareButton) {
            getSupportActionBar().hide();
        }

        // The captured-piece view reads the same board model that the chessboard view uses.
        capturedPiecesView.setGame(chessView.getGame());
        chessView.getSettings().setCapturedPiecesView(capturedPiecesView);
        gameSettings = chessView.getSettings();

        // Arms the wait timer only for a game not yet started; a restored game whose flags say it
        // started or ended skips it.
        if (waitingForOpponent && !gameStarted) {
            waitForOpponentToStart();
        }

        // Connects the board back to this activity for move checks, moves and promotion dialogs.
        chessView.setChessActivitySupport(this);
        chessView.requestFocus();
        chessView.setFocusable(true);
        chessView.setFocusableInTouchMode(true);

        // Sets the offer buttons from the initial or restored flags.
        updateButtons();
    }

    /**
     * Looks up ViewConfiguration.hasPermanentMenuKey by reflection so the code still runs on
     * platform levels that lack the method, and answers true in that case. Errors raised while
     * invoking it are rethrown unchecked.
     */
    private static boolean hasPermanentMenuKey(ViewConfiguration config) {
        Class<ViewConfiguration> configClass = ViewConfiguration.class;
        Method hasPermanentMenuKeyMethod;
        try {
            hasPermanentMenuKeyMethod = configClass.getMethod("hasPermanentMenuKey");
        } catch (NoSuchMethodException e) {
            // assume a permanent menu key when it cannot be determined
            return true;
        }
        try {
            return (Boolean) hasPermanentMenuKeyMethod.invoke(config);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e); // shall not happen, reraise
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e); // shall not happen, reraise
        }
    }

    /**
     * Starts analytics tracking and the game connection each time the activity becomes visible;
     * connection errors go to onFailure.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);

        try {
            game.start();

        } catch (Exception e) {
            onFailure(e);
        }
    }

    /**
     * Shows the waiting status and schedules a check on the scheduler thread OPPONENT_WAIT_DELAY
     * seconds later. Example: playerReady at 0 s and no onStarted by 10 s means the check finds
     * waitingForOpponent true and gameStarted false and calls onCancelled, which ends the game.
     * The check locks the activity, the same lock onStarted holds, so it never sees the two flags
     * half updated.
     */
    private void waitForOpponentToStart() {
        setGameStatus(getString(R.string.GameWaitingForOpponent));
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (PlayChessGameActivity.this) {
                    if (waitingForOpponent && !gameStarted) {
                        onCancelled();
                    }
                }
            }
        }, OPPONENT_WAIT_DELAY, TimeUnit.SECONDS);
    }

    /**
     * Posted to the UI thread because server callbacks call it; the flags are read when the
     * runnable runs, not when it is posted.
     */
    private void updateButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (debugShowAlButtons) {
                    acceptDrawButton.setVisibility(View.VISIBLE);
                    rejectDrawButton.setVisibility(View.VISIBLE);
                    acceptTimeAddButton.setVisibility(View.VISIBLE);
                    rejectTimeAddButton.setVisibility(View.VISIBLE);
                } else {
                    acceptDrawButton.setVisibility(hisDrawOffer ? View.VISIBLE : View.INVISIBLE);
                    rejectDrawButton.setVisibility(hisDrawOffer ? View.VISIBLE : View.INVISIBLE);
                    acceptTimeAddButton.setVisibility(hisTimeAddOffer ? View.VISIBLE : View.INVISIBLE);
                    rejectTimeAddButton.setVisibility(hisTimeAddOffer ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Each button sends its answer to the server, then clears the matching flag and hides the pair
     * even if sending failed; a failure is only logged and shown as a toast.
     */
    private void initAcceptRejectButtons() {
        acceptDrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    game.acceptDrawOffer();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Failure to accept draw offer", e.toString());
                    showToast("Server communication failure: failure to accept draw offer");
                }
                hisDrawOffer = false;
                updateButtons();
            }
        });

        rejectDrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    game.rejectDrawOffer();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Failure to reject draw offer", e.toString());
                    showToast("Server communication failure: failure to reject draw offer");
                }
                hisDrawOffer = false;
                updateButtons();
            }
        });

        acceptTimeAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    game.acceptAddTimeOffer();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Failure to accept add time offer", e.toString());
                    showToast("Server communication failure: failure to accept to add time");
                }
                hisTimeAddOffer = false;
                updateButtons();
            }
        });

        rejectTimeAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    game.rejectAddTimeOffer();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Failure to reject add time offer", e.toString());
                    showToast("Server communication failure: failure to reject to add time");
                }
                hisTimeAddOffer = false;
                updateButtons();
            }
        });

    }

    /**
     * Shows either the game actions or only find-another-opponent, depending on gameEnded; cancel
     * also needs canCancelGame. The menu is kept so callbacks can toggle items later; until this
     * runs, menu is null and they skip the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu retMenu) {
        MenuInflater menuInflater = getMenuInflater();
        // Inflate the menu items for use in the action bar
        menuInflater.inflate(R.menu.menu, retMenu);
        retMenu.findItem(R.id.chess_find_another_opponent).setVisible(gameEnded);
        retMenu.findItem(R.id.chess_offer_add_time).setVisible(!gameEnded);
        retMenu.findItem(R.id.chess_offer_draw).setVisible(!gameEnded);
        retMenu.findItem(R.id.chess_resign).setVisible(!gameEnded);
        retMenu.findItem(R.id.chess_cancel).setVisible(chessView.canCancelGame() && !gameEnded);

        menu = retMenu;
        return true;
    }

    /**
     * Stops both clocks and the board at once, then switches the menu on the UI thread to the same
     * end-of-game layout endGame uses. It leaves gameEnded unchanged.
     */
    private void showGameEndedMenu() {
        myInfoView.stopTimer();
        opponentInfoView.stopTimer();
        chessView.stopGame();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (menu != null) {

                    menu.findItem(R.id.chess_find_another_opponent).setVisible(true);
                    menu.findItem(R.id.chess_cancel).setVisible(false);
                    menu.findItem(R.id.chess_offer_add_time).setVisible(false);
                    menu.findItem(R.id.chess_offer_draw).setVisible(false);
                    menu.findItem(R.id.chess_resign).setVisible(false);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Starts a search with this activity as all three callbacks; if it cannot start, the
            // status shows the string resource GameStarter reports. While gameStarter is set,
            // failures take the start-failure branch of onFailure.
            case R.id.chess_find_another_opponent: {
                gameStarter = new GameStarter(this, this, this);
                if (!gameStarter.startNewGame()) {
                    setGameStatus(getString(gameStarter.getLastErrorString()));
                }

                break;
            }
            // Clocks stop before the resign request; the toast names this player's colour, from
            // isWhite, as the side that resigned.
            case R.id.chess_resign:
                try {
                    opponentInfoView.stopTimer();
                    myInfoView.stopTimer();
                    game.resign();
                    showToast(game.isWhite() ? getString(R.string.WhiteResigned) : getString(R.string.BlackResigned));
                    showGameEndedMenu();
                } catch (Exception e) {
                    onFailure(e);
                }

                break;
            case R.id.chess_cancel:
                try {
                    opponentInfoView.stopTimer();
                    myInfoView.stopTimer();
                    game.cancelGame();
                    showToast(getString(R.string.GameCancelled));
                    showGameEndedMenu();
                } catch (Exception e) {
                    onFailure(e);
                }

                break;
            // Only sends the offer; the answer comes back through onTimeIncrease or a
            // time-rejection callback.
            case R.id.chess_offer_add_time:
                try {
                    game.offerAddTime();
                    showToast(getString(R.string.OfferedAddTime));
                } catch (Exception e) {
                    onFailure(e);
                }

                break;
            case R.id.chess_offer_draw:
                try {
                    game.offerDraw();
                    showToast(getString(R.string.OfferedDraw));
                } catch (Exception e) {
                    onFailure(e);
                }

                break;
            // Requests the PGN text asynchronously; on success a share chooser offers it as plain
            // text. Failures reported by the continuation or thrown by the call itself end in the
            // same toast.
            case R.id.chess_export_pgn:
                try {
                    game.exportPgn(new PgnExportContinuation() {
                        @Override
                        public void onExported(String pgn) {
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, pgn);
                            try {
                                // When no app can take plain text, the error is only logged.
                                startActivity(Intent.createChooser(intent, "Select an action"));
                            } catch (ActivityNotFoundException e) {
                                Log.e("Failure to start activity to export pgn", e.toString());
                            }
                        }

                        private void pgnExportFailed() {
                            showToast(getString(R.string.PgnExportFailed));
                        }

                        @Override
                        public void onFailure(String errorString) {
                            Log.e("Failure export to export pgn", errorString);
                            pgnExportFailed();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            Log.e("Failure export to export pgn", e.toString());
                            pgnExportFailed();
                        }
                    });
                } catch (Exception e) {
                    showToast(getString(R.string.PgnExportFailed));
                }

                break;
            case R.id.chess_preferences: {
                Intent intent = new Intent(this, ChessPreferencesActivity.class);
                startActivity(intent);

                break;
            }
        }

        // Returns true for every item, including ids not handled above.
        return true;
    }

    /**
     * Only a redraw is needed; the view reads the captured pieces from the board model it was
     * given in onCreate.
     */
    @Override
    public void updateCapturedPieces() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                capturedPiecesView.invalidate();
            }
        });
    }

    /**
     * Builds the promotion chooser for PROMOTION_DIALOG and returns null for any other id. The
     * list index maps to the piece: tapping the second entry (index 1) promotes to a rook. The
     * dialog can't be cancelled, so a piece must be chosen.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == PROMOTION_DIALOG) {
            final CharSequence[] items = {getString(R.string.Queen), getString(R.string.Rook), getString(R.string.Bishop), getString(R.string.Knight)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.PromoteDialogTitle)
                    .setCancelable(false).setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            ChessConstants.Piece promotedPiece;
                            switch (item) {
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
                            // Cleared before the piece goes to the board, so a state saved
                            // afterwards no longer marks the dialog as open.
                            promotionDialogActive = false;
                            chessView.promotionSelected(promotedPiece);
                        }
                    });
            dialog = builder.create();
        }

        return dialog;
    }

    @Override
    public void showPromotionDialog() {
        promotionDialogActive = true;
        showDialog(PROMOTION_DIALOG);
    }

    /**
     * Allows every move; no latency check is made.
     */
    @Override
    public boolean canMakeMove(String move) {
        // it would be possible to consider here if making these animating the
        // move will allow for latency or not
        return true;
    }

    /**
     * Records the move as pending, stops this player's clock and sends the move with the time
     * left; input stays off until the opponent's move arrives. The second assert permits only a
     * resend of the pending move, the case reached from a connection restore. Does nothing once
     * the game has ended.
     */
    @Override
    public synchronized void makeMove(String move) {
        assert move != null;
        assert myLastMove == null || myLastMove.equals(move);
        if (!gameEnded) {
            try {
                myLastMove = move;
                myInfoView.stopTimer();
                game.makeMove(move, myInfoView.getTime());
                chessView.enableInput(false);
                // Hides cancel as soon as the board says the game can no longer be cancelled.
                if (!chessView.canCancelGame() && menu != null) {
                    menu.findItem(R.id.chess_cancel).setVisible(false);
                }

            } catch (Exception e) {
                onFailure(e);
            }
        }
    }

    /**
     * The server confirmed the move, so it is no longer pending and will not be resent after a
     * restore; the opponent's clock starts now.
     */
    @Override
    public synchronized void onMoveDelivered() {
        assert myLastMove != null;
        myLastMove = null;
        if (!gameEnded) {
            opponentInfoView.startTimer();
        }
    }

    /**
     * Skips moves after the game ended and a move string equal to the last one applied, so a
     * repeated delivery is not played twice. A new move goes to the board, input is enabled and
     * the clocks switch, with the opponent's clock set to the time the server sent.
     */
    @Override
    public void onMove(final String move, long opponentTime) {
        synchronized (this) {
            if (!gameEnded) {
                if (lastOpponentMove == null || !lastOpponentMove.equals(move)) {
                    Log.i("Chess", String.format("Making opponent's move '%s' in UI",
                            move));
                    synchronized (this) {
                        lastOpponentMove = move;
                    }
                    chessView.enableInput(true);
                    chessView.makeOpponentsMove(move);
                    myInfoView.startTimer();
                    opponentInfoView.stopTimer();
                    // The server's figure replaces the locally counted opponent time.
                    opponentInfoView.setTime(opponentTime);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!chessView.canCancelGame() && menu != null) {
                                menu.findItem(R.id.chess_cancel).setVisible(false);
                            }
                        }
                    });
                    Log.i("Chess", String.format("Finished processing opponent's move '%s' in UI",
                            move));
                }
            }
        }
    }

    /**
     * Shared end-of-game path: marks the game ended, clears every offer, switches menu and
     * buttons, stops the server game (errors only logged), then stops the board and both clocks
     * and forgets pending moves. Setting gameStarted and clearing waitingForOpponent keeps the
     * wait timer from cancelling afterwards. Callers set the status text before calling.
     */
    private synchronized void endGame() {
        gameEnded = true;
        hisDrawOffer = false;
        hisTimeAddOffer = false;
        myDrawOffer = false;
        myTimeAddOffer = false;
        gameStarted = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (menu != null) {
                    menu.findItem(R.id.chess_find_another_opponent).setVisible(true);
                    menu.findItem(R.id.chess_cancel).setVisible(false);
                    menu.findItem(R.id.chess_offer_add_time).setVisible(false);
                    menu.findItem(R.id.chess_offer_draw).setVisible(false);
                    menu.findItem(R.id.chess_resign).setVisible(false);
                }
            }
        });

        updateButtons();
        try {
            game.stop();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Failure to stop the game", e.toString());
        }
        chessView.stopGame();
        waitingForOpponent = false;
        myLastMove = null;
        lastOpponentMove = null;
        myInfoView.stopTimer();
        opponentInfoView.stopTimer();
    }

    /**
     * True for endings caused by a move on the board: mate, stalemate, threefold repetition, fifty
     * moves, insufficient material. onDraw, onWhiteWon and onBlackWon return early for these,
     * leaving onGameEnded, which also plays the final move, to report them. Unknown or null
     * details are logged and give false.
     */
    private boolean isGameEndDueToMove(final String details) {
        try {
            switch (GameEnd.valueOf(details)) {
                case THREEFOLD_REPETITION:
                case FIFTY_MOVES:
                case MATE:
                case STALEMATE:
                case INSUFFICIENT_MATERIAL:
                    return true;
                case DRAW_OFFER:
                case OUT_OF_TIME:
                case RESIGN:
                case CANCELLED:
                case OPPONENT_DISCONNECTED:
                    return false;
            }
        } catch (Exception e) {
            Log.e("Unknown game details", e.toString());
        }
        return false;
    }

    /**
     * Appends the reason in italics after the status. whiteWon matters only for RESIGN:
     * blackWon("RESIGN") passes false and so shows that white resigned. An empty string means
     * nothing is appended, and unknown details are only logged.
     */
    private void showGameResultDetails(boolean whiteWon, final String details) {
        try {
            String gameDetails = "";
            switch (GameEnd.valueOf(details)) {
                case THREEFOLD_REPETITION:
                    gameDetails = getString(R.string.ThreefoldRepetition);
                    break;
                case DRAW_OFFER:
                    gameDetails = getString(R.string.DrawOffer);
                    break;
                case FIFTY_MOVES:
                    gameDetails = getString(R.string.FiftyMoves);
                    break;
                case MATE:
                    gameDetails = getString(R.string.Checkmate);
                    break;
                case STALEMATE:
                    gameDetails = getString(R.string.Stalemate);
                    break;
                case INSUFFICIENT_MATERIAL:
                    gameDetails = getString(R.string.InsufficientMaterial);
                    break;
                case OUT_OF_TIME:
                    gameDetails = getString(R.string.OutOfTime);
                    break;
                case RESIGN:
                    if (whiteWon) {
                        gameDetails = getString(R.string.BlackResigned);
                    } else {
                        gameDetails = getString(R.string.WhiteResigned);
                    }
                    break;
                case CANCELLED:
                    gameDetails = getString(R.string.GameCancelled);
                    break;
                case OPPONENT_DISCONNECTED:
                    gameDetails = getString(R.string.OpponentDisconnected);
                    break;
            }
            if (gameDetails.length() != 0) {
                final String d = gameDetails;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Appends instead of replacing, so it relies on the setGameStatus runnable
                        // posted before it; both reach the UI thread in call order.
                        gameStatusView.append(Html.fromHtml("&nbsp;&nbsp;&nbsp;(<i>" + d + "</i>)"));
                        gameStatusView.invalidate();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("Unknown game details", e.toString());
        }
    }

    /**
     * Dispatches on the result with no isGameEndDueToMove filter, so move-caused endings are
     * reported here; an unknown result string throws from valueOf. The final opponent move, if
     * any, is drawn on the UI thread after endGame has already run.
     */
    @Override
    public synchronized void onGameEnded(final String move, String strResult, String details) {
        switch (GameResult.valueOf(strResult)) {
            case BLACK_WON:
                blackWon(details);
                break;
            case WHITE_WON:
                whiteWon(details);
                break;
            case DRAW:
                gameDrawn(details);
                break;
            case CANCELED:
                onCancelled();
                break;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (move != null) {
                    chessView.makeOpponentsMove(move);
                }
            }
        });
    }

    /**
     * Locks the activity to pair with the check in onTimerLag; clearing the field lets a later lag
     * open a fresh dialog.
     */
    private void hideConnectionRestoreDialog() {
        synchronized (this) {
            if (connectionRestoreDialog != null) {
                connectionRestoreDialog.dismiss();
                connectionRestoreDialog = null;
            }
        }
    }

    /**
     * Opens a non-cancelable progress dialog and returns at once if one is already shown, then
     * waits for the connection with LATENCY_TOLERANCE and CONNECTION_RESTORE_TIMEOUT. On restore
     * both clocks take the server times and a pending move is resent; on stop or failure the
     * dialog closes, and failure also goes to onFailure(String), which ends the game. Also reached
     * with 0 from onFailure and restoreState.
     */
    @Override
    public void onTimerLag(final long latency) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (PlayChessGameActivity.this) {
                    if (connectionRestoreDialog != null) {
                        return;
                    }
                    connectionRestoreDialog = ProgressDialog.show(PlayChessGameActivity.this,
                            getString(R.string.TimerLag), getString(R.string.RestoringConnection), true, false);
                }
                try {
                    game.waitRestoreConnection(LATENCY_TOLERANCE, CONNECTION_RESTORE_TIMEOUT,
                            new ConnectionRestoreContinuation() {
                                @Override
                                public void onRestored(final long myTime, final long opponentTime) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            myInfoView.setTime(myTime);
                                            opponentInfoView.setTime(opponentTime);
                                            hideConnectionRestoreDialog();
                                            // A move that was sent but never confirmed is sent
                                            // again so it is not lost.
                                            if (myLastMove != null) {
                                                makeMove(myLastMove);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onStopped() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideConnectionRestoreDialog();
                                        }
                                    });
                                }

                                @Override
                                public void onConnectionFailure() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideConnectionRestoreDialog();
                                        }
                                    });

                                    PlayChessGameActivity.this.onFailure(getString(R.string.CommunicationFailure));
                                }
                            });
                } catch (Exception e) {
                    onFailure(e);
                }
            }
        });
    }

    /**
     * Shows the timeout status, then ends the game.
     */
    @Override
    public void onStartGameTimeout() {
        setGameStatus(getString(R.string.GameSetupTimeout));
        endGame();
    }

    /**
     * White moves first, so white starts its own clock and black starts the opponent's. Clearing
     * waitingForOpponent under the lock stops the wait timer from cancelling the game.
     */
    @Override
    public synchronized void onStarted() {
        Log.i("Chess", "Game started");
        if (game.isWhite()) {
            myInfoView.startTimer();
        } else {
            opponentInfoView.startTimer();
        }
        chessView.enableInput(true);

        gameStarted = true;
        waitingForOpponent = false;
        setGameStatus(getString(R.string.GameStarted));
    }

    /**
     * Reached from the wait timer, from onGameEnded and from the game; the gameEnded check makes a
     * repeat call do nothing.
     */
    @Override
    public void onCancelled() {
        if (!gameEnded) {
            showToast(getString(R.string.GameCancelled));
            setGameStatus(getString(R.string.GameCancelled));
            endGame();
            hideConnectionRestoreDialog();
        }
    }

    /**
     * Records the opponent's draw offer so updateButtons shows accept and reject.
     */
    @Override
    public void onDrawOfferReceived() {
        if (!gameEnded) {
            showToast(getString(R.string.DrawOfferReceived));
            hisDrawOffer = true;
            updateButtons();
        }
    }

    /**
     * Left empty; PGN export uses its own continuation instead.
     */
    @Override
    public void onPgn(String pgn) {
    }

    /**
     * Black's draw offer was rejected. Playing black, that was this player's offer, so a toast
     * reports it; playing white, it was the opponent's offer, so the accept/reject buttons are
     * hidden.
     */
    @Override
    public void onBlackDrawOfferRejected() {
        if (!gameEnded) {
            if (!chessView.meWhite()) {
                showToast(getString(R.string.DrawRejected));
                myDrawOffer = false;
            } else {
                hisDrawOffer = false;
            }
            updateButtons();
        }
    }

    /**
     * White's draw offer was rejected: this player's own offer when playing white, otherwise the
     * opponent's, whose buttons are then hidden.
     */
    @Override
    public void onWhiteDrawOfferRejected() {
        if (!gameEnded) {
            if (chessView.meWhite()) {
                showToast(getString(R.string.DrawRejected));
                myDrawOffer = false;
            } else {
                hisDrawOffer = false;
            }
            updateButtons();
        }
    }

    /**
     * Move-caused draws are skipped here and reported by onGameEnded instead.
     */
    @Override
    public synchronized void onDraw(String details) {
        if (!gameEnded && !isGameEndDueToMove(details)) {
            gameDrawn(details);
        }
    }

    /**
     * Passes false for whiteWon because that value only changes the text for RESIGN.
     */
    private void gameDrawn(String details) {
        showToast(getString(R.string.Draw));
        setGameStatus(getString(R.string.Draw));
        showGameResultDetails(false, details);
        endGame();
    }

    /**
     * Move-caused wins are skipped here and reported by onGameEnded instead.
     */
    @Override
    public synchronized void onWhiteWon(String details) {
        if (!gameEnded && !isGameEndDueToMove(details)) {
            whiteWon(details);
        }
    }

    private void whiteWon(String details) {
        showToast(getString(R.string.WhiteWon));
        setGameStatus(getString(R.string.WhiteWon));
        showGameResultDetails(true, details);
        endGame();
    }

    /**
     * Move-caused wins are skipped here and reported by onGameEnded instead.
     */
    @Override
    public synchronized void onBlackWon(String details) {
        if (!gameEnded && !isGameEndDueToMove(details)) {
            blackWon(details);
        }
    }

    private void blackWon(String details) {
        showToast(getString(R.string.BlackWon));
        setGameStatus(getString(R.string.BlackWon));
        showGameResultDetails(false, details);
        endGame();
    }

    /**
     * Records the opponent's time offer so updateButtons shows accept and reject.
     */
    @Override
    public synchronized void onAddTimeOfferReceived() {
        if (!gameEnded) {
            showToast(getString(R.string.AddTimeReceived));
            hisTimeAddOffer = true;
            updateButtons();
        }
    }

    /**
     * White's time offer was rejected: this player's offer when playing white (toast shown),
     * otherwise the opponent's, whose buttons are hidden.
     */
    @Override
    public synchronized void onWhiteAddTimeRejected() {
        if (!gameEnded) {
            if (chessView.meWhite()) {
                showToast(getString(R.string.AddTimeRejected));
                myTimeAddOffer = false;
            } else {
                hisTimeAddOffer = false;
            }
            updateButtons();
        }
    }

    /**
     * Black's time offer was rejected: this player's offer when playing black (toast shown),
     * otherwise the opponent's, whose buttons are hidden.
     */
    @Override
    public synchronized void onBlackAddTimeRejected() {
        if (!gameEnded) {
            if (!chessView.meWhite()) {
                showToast(getString(R.string.AddTimeRejected));
                myTimeAddOffer = false;
            } else {
                hisTimeAddOffer = false;
            }
            updateButtons();
        }
    }

    /**
     * Replaces the whole status with bold text; the string goes through Html.fromHtml, so markup
     * in it is interpreted.
     */
    private void setGameStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gameStatusView.setText(Html.fromHtml("<b>" + status + "</b>"));
                gameStatusView.invalidate();
            }
        });
    }

    /**
     * Shows nothing when game-event toasts are turned off in the board settings.
     */
    private void showToast(final String message) {
        assert message != null;
        if (gameSettings.isGameEventToasts()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * An accepted time offer: both clocks get the same amount and both offer flags clear. Example:
     * 60000 ms adds one minute to each side.
     */
    @Override
    public synchronized void onTimeIncrease(long timeIncreaseMs) {
        if (!gameEnded) {
            myTimeAddOffer = false;
            hisTimeAddOffer = false;
            opponentInfoView.addTime(timeIncreaseMs);
            myInfoView.addTime(timeIncreaseMs);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(getString(R.string.TimeIncrease));
                    updateButtons();
                }
            });
        }
    }

    /**
     * Three cases. With a start search running, it reports a start failure and stops the search.
     * With the game still running, it reports a communication failure, ends the game and closes
     * any restore dialog. With the game already ended and no search, it does nothing.
     */
    @Override
    public synchronized void onFailure(String errorMessage) {
        if (gameStarter != null) {
            assert gameEnded;
            setGameStatus(getString(R.string.GameStartFail));
            gameStarter.stop();
            gameStarter = null;
        } else if (!gameEnded) {
            setGameStatus(getString(R.string.CommunicationFailure));
            endGame();
            Log.e("onFailure received error message:", errorMessage);
            if (debug) {
                showToast(errorMessage);
            }
            hideConnectionRestoreDialog();
        }
    }

    /**
     * CancellationException is ignored. Other errors while a search runs are reported as a
     * server-connect or start failure. During a running game a ConnectException opens the restore
     * wait through onTimerLag instead of ending the game; if the restore then fails, it comes back
     * through onFailure(String).
     */
    @Override
    public synchronized void onFailure(Throwable e) {
        if (!(e instanceof CancellationException)) {
            if (gameStarter != null) {
                assert gameEnded;
                if (e instanceof ConnectException) {
                    setGameStatus(getString(R.string.ServerConnectFails));
                } else {
                    setGameStatus(getString(R.string.GameStartFail));
                }
                gameStarter.stop();
                gameStarter = null;
            } else if (!gameEnded) {
                if (e instanceof ConnectException) {
                    this.onTimerLag(0);
                } else {
                    setGameStatus(getString(R.string.CommunicationFailure));
                    endGame();
                    e.printStackTrace();
                    Log.e("onFailure received exception", e.toString());
                    if (debug) {
                        showToast(e.toString());
                    }
                    hideConnectionRestoreDialog();
                }
            }
        }
    }

    /**
     * Holds the activity lock so the flags are saved as one consistent snapshot; an exception is
     * only logged, leaving whatever was already written in the bundle.
     */
    @Override
    protected synchronized void onSaveInstanceState(Bundle outState) {
        try {
            outState.putBundle(CHESSBOARD_VIEW_STATE, chessView.saveState());
            outState.putByteArray(SERVER_CHESS_GAME_STATE, game.serializeData());
            outState.putBundle(MY_PLAYER_INFO_VIEW_STATE, myInfoView.saveState());
            outState.putBundle(OPPONENT_PLAYER_INFO_VIEW_STATE, opponentInfoView.saveState());
            outState.putBoolean(PROMOTION_DIALOG_ACTIVE_STATE, promotionDialogActive);
            outState.putCharSequence(GAME_STATUS_STATE, gameStatusView.getText());
            outState.putBoolean(GAME_ENDED_STATE, gameEnded);
            outState.putBoolean(HIS_DRAW_OFFER_STATE, hisDrawOffer);
            outState.putBoolean(MY_DRAW_OFFER_STATE, myDrawOffer);
            outState.putBoolean(HIS_TIME_ADD_OFFER_STATE, hisTimeAddOffer);
            outState.putBoolean(MY_TIME_ADD_OFFER_STATE, myTimeAddOffer);
            outState.putString(MY_LAST_MOVE, myLastMove);
            outState.putString(LAST_OPPONENT_MOVE, lastOpponentMove);
            // Only the fact that a restore was running is saved; restoreState calls onTimerLag to
            // begin a new wait.
            outState.putBoolean(CONNECTION_RESTORE_IN_PROGRESS, connectionRestoreDialog != null);
            // A running search is saved as a flag only, and restoreState starts a new search.
            outState.putBoolean(START_GAME_IN_PROGRESS_STATE, gameStarter != null);
            outState.putBoolean(GAME_STARTED, gameStarted);
            outState.putBoolean(WAITING_FOR_OPPONENT, waitingForOpponent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PlayChessGameActivity", "Exception white saving state " + e.toString());
        }
    }

    /**
     * State is applied in onCreate through restoreState, before the wait timer and buttons that
     * depend on it are set up, so nothing is done here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // no need to restore state here, see onCreate
    }

    /**
     * Reads gameEnded first, rebuilds and starts the game from its serialized bytes, restores the
     * views, status and flags, and finally restarts a search or a connection wait when one was
     * running at save time. If the game bytes are absent, game is not assigned here. Any exception
     * is logged and stops the restore at that point.
     */
    private synchronized void restoreState(Bundle savedInstanceState) {
        try {
            gameEnded = savedInstanceState.getBoolean(GAME_ENDED_STATE);
            Bundle chessViewState = savedInstanceState.getBundle(CHESSBOARD_VIEW_STATE);
            if (chessViewState != null) {
                chessView.restoreState(chessViewState);
            }
            byte[] serverChessGame = savedInstanceState.getByteArray(SERVER_CHESS_GAME_STATE);
            if (serverChessGame != null) {
                game = new ChessGame(serverChessGame, this);
                game.start();
            }
            Bundle pvs = savedInstanceState.getBundle(MY_PLAYER_INFO_VIEW_STATE);
            if (pvs != null) {
                myInfoView.restoreState(pvs);
            }
            Bundle opvs = savedInstanceState.getBundle(OPPONENT_PLAYER_INFO_VIEW_STATE);
            if (opvs != null) {
                opponentInfoView.restoreState(opvs);
            }
            promotionDialogActive = savedInstanceState.getBoolean(PROMOTION_DIALOG_ACTIVE_STATE);
            if (savedInstanceState.getCharSequence(GAME_STATUS_STATE) != null) {
                gameStatusView.setText(savedInstanceState.getCharSequence(GAME_STATUS_STATE));
            }
            hisDrawOffer = savedInstanceState.getBoolean(HIS_DRAW_OFFER_STATE);
            myDrawOffer = savedInstanceState.getBoolean(MY_DRAW_OFFER_STATE);
            hisTimeAddOffer = savedInstanceState.getBoolean(HIS_TIME_ADD_OFFER_STATE);
            myTimeAddOffer = savedInstanceState.getBoolean(MY_TIME_ADD_OFFER_STATE);
            myLastMove = savedInstanceState.getString(MY_LAST_MOVE);
            lastOpponentMove = savedInstanceState.getString(LAST_OPPONENT_MOVE);
            gameStarted = savedInstanceState.getBoolean(GAME_STARTED);
            waitingForOpponent = savedInstanceState.getBoolean(WAITING_FOR_OPPONENT);
            if (savedInstanceState.getBoolean(START_GAME_IN_PROGRESS_STATE)) {
                gameStarter = new GameStarter(this, this, this);
                if (!gameStarter.startNewGame()) {
                    setGameStatus(getString(gameStarter.getLastErrorString()));
                }
            }

            // The connection wait resumes only for a game that has not ended.
            if (savedInstanceState.getBoolean(CONNECTION_RESTORE_IN_PROGRESS) && !gameEnded) {
                this.onTimerLag(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PlayChessGameActivity", "Exception white restoring state " + e.toString());
        }
    }

    /**
     * Dialogs and a running search are dropped when the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        cancelGameStart();
        super.onPause();
    }

    /**
     * Closes the restore dialog and stops a running search. Both fields are nulled, so a second
     * call from onStop finds nothing to do; if stop throws, gameStarter stays set.
     */
    private synchronized void cancelGameStart() {
        if (connectionRestoreDialog != null) {
            connectionRestoreDialog.dismiss();
            connectionRestoreDialog = null;
        }

        if (gameStarter != null) {
            try {
                gameStarter.stop();
                gameStarter = null;
            } catch (Exception e) {
                Log.e("Exception in onStop", e.toString());
            }
        }
    }

    /**
     * Stops the server game, logging any error, and frees the piece images held by the piece
     * manager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            game.stop();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Chess", e.toString());
        }
        pieceManager.recycle();
    }


    /**
     * Same cleanup as onPause, then stops analytics tracking.
     */
    @Override
    protected void onStop() {
        cancelGameStart();

        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * While the game runs, asks whether to resign. Yes resigns (errors only logged), finishes this
     * activity and opens the start screen; No keeps playing. After the game ended it goes straight
     * to the start screen.
     */
    @Override
    public synchronized void onBackPressed() {
        if (!gameEnded) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                opponentInfoView.stopTimer();
                                myInfoView.stopTimer();
                                game.resign();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("PlayChessGameActivity", "Failure to resign from the game upon back button " + e.toString());
                            }
                            PlayChessGameActivity.super.onBackPressed();
                            Intent intent = new Intent(PlayChessGameActivity.this, StartGameActivity.class);
                            startActivity(intent);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.ResignWhileGameInProgress).setPositiveButton(R.string.Yes, dialogClickListener)
                    .setNegativeButton(R.string.No, dialogClickListener).show();
        } else {
            super.onBackPressed();
            Intent intent = new Intent(this, StartGameActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Dropping the search means later failures take the in-game branches of onFailure.
     */
    @Override
    public void onGameStartCancelled() {
        gameStarter = null;
    }
}
