/*
 * Robolectric tests that drive the start screen and game screen against a GameServer started on
 * PORT before each test and stopped after it, while Opponent objects play the other side through
 * ChessGame. startGame clicks Start Game and returns the intent the start screen launches, and
 * ready opens the game screen with it and makes the opponent ready. Each test then exchanges taps
 * and opponent moves, checking the board, clocks, dialogs and status through until, which runs the
 * main looper's posted work while it polls. Screens opened through open and every Opponent are
 * recorded so stopAll can tear them down before the server stops.
 */
package tortanix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tortanix.asyncclient.ChessGame;
import tortanix.asyncclient.EventLog;
import tortanix.asyncclient.continuation.ConnectionRestoreContinuation;
import tortanix.asyncclient.model.ChessGameCallbacks;
import tortanix.stubserver.GameServer;

/**
 * The app's online screens against the stand-in game server, on the port of the app's
 * server_address, with a second player made from tortanix.asyncclient.ChessGame. The player who
 * waits for a pairing plays white.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {

    /**
     * Every server started here and every Opponent's ChessGame use this one port, so a server
     * stopped and restarted mid-test is reached again at the same address.
     */
    private static final int PORT = 8765;
    /**
     * Not final: the restore test replaces it with a fresh GameServer, and stopAll stops whichever
     * instance is current.
     */
    private GameServer server;
    /**
     * Every controller from open, so stopAll can pause, stop and destroy it even after a failed
     * assertion; recreatedGameScreenGoesOn also takes its last entry to recreate the game screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Filled by each Opponent's own constructor, so every ChessGame made is stopped in stopAll.
     */
    private final List<Opponent> opponents = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new GameServer("de");
        server.start(PORT);
        // The start screen takes the player's name from these preferences; the first test then
        // finds "Alice" in the game screen's own player view.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("playerName", "Alice").commit();
    }

    @After
    public void stopAll() throws Exception {
        // Screens first, then the opponents' games, then the server.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (Opponent opponent : opponents) {
            opponent.game.stop();
        }
        server.stop();
    }

    /**
     * The second player, pairing at once; its callbacks are kept as text. Once ready it plays as the
     * app does: a ConnectException restores the connection, and a move not yet delivered goes out
     * again after the restore (this also rides out loopj 1.4.3's occasional "Connection has been
     * shut down" on two requests at once).
     */
    class Opponent extends EventLog {
        /**
         * Tests also call this game directly for offers and answers, e.g. bob.game.offerDraw().
         */
        final ChessGame game;
        /**
         * One proxy implementing both callback interfaces, so the same object serves as the game's
         * callbacks and as the continuation given to waitRestoreConnection.
         */
        private final Object callbacks;
        /**
         * Written by ready() on the test thread and read in handle; until it is set, a
         * ConnectException starts no restore.
         */
        private volatile boolean playing;
        /**
         * Guarded by this object's lock, together with pendingMove and pendingTime.
         */
        private boolean restoring;
        private String pendingMove;
        private long pendingTime;

        Opponent(String name) throws Exception {
            callbacks = Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {ChessGameCallbacks.class, ConnectionRestoreContinuation.class},
                    (proxy, method, args) -> {
                        // Object methods such as toString, equals and hashCode are answered by the
                        // Opponent itself rather than being logged and answered with null.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        // Each callback becomes one text event, e.g. onMove with arguments e7-e5
                        // and a time gives "onMove [e7-e5, …]", which the tests match by prefix
                        // through await.
                        add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                        handle(method.getName(), args);
                        return null;
                    });
            // The proxy is cast here because newProxyInstance returns Object.
            game = new ChessGame("localhost:" + PORT, (ChessGameCallbacks) callbacks, name, true, true, true);
            // Registered before the first request, so stopAll stops this game even if pairing
            // never completes.
            opponents.add(this);
            // The "paired" event that ready() and the tests await comes only from this
            // continuation.
            game.startUnregisteredPlayerGame(name + "-browser", () -> add("paired"));
            // one request at a time: loopj 1.4.3 may fail two concurrent requests on one client
            Thread.sleep(300);
        }

        void ready() throws Exception {
            // Keeps requests apart, as in the constructor.
            Thread.sleep(300);
            // Set before playerReady so a ConnectException on this very request already leads to a
            // restore.
            playing = true;
            game.playerReady();
        }

        void move(String lan, long clientTime) throws Exception {
            // The move is recorded before it is sent, so an onFailure or onRestored arriving while
            // makeMove runs still finds it to resend.
            synchronized (this) {
                pendingMove = lan;
                pendingTime = clientTime;
            }
            game.makeMove(lan, clientTime);
        }

        /** Decides under the lock, calls the game outside it. */
        private void handle(String event, Object[] args) throws Exception {
            // The same monitor guards EventLog's add, await and has, so making game calls while
            // holding it would block other callback threads from logging in the meantime.
            boolean restore = false;
            String resend = null;
            synchronized (this) {
                if (event.equals("onMoveDelivered")) {
                    // A delivered move is not resent by a later restore.
                    pendingMove = null;
                } else if (event.equals("onFailure") && args[0] instanceof ConnectException && playing && !restoring) {
                    restoring = restore = true;
                } else if (event.equals("onRestored") || event.equals("onConnectionFailure") || event.equals("onStopped")) {
                    restoring = false;
                    resend = event.equals("onRestored") ? pendingMove : null;
                }
            }
            if (restore) {
                // The callbacks proxy is the continuation, so the restore's outcome comes back
                // through handle as onRestored, onConnectionFailure or onStopped.
                game.waitRestoreConnection(1000, 20000, (ConnectionRestoreContinuation) callbacks);
            }
            if (resend != null) {
                // Sent again with the clock time of the original attempt.
                game.makeMove(resend, pendingTime);
            }
        }
    }

    /** Runs what the app posted to its main thread until the condition holds (15 s at most). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Fifteen seconds from the first check; the assertion below fails with "timed out" once it
        // has passed.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the app's main-thread work first, so callbacks posted from network threads are
            // handled before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Gives the server and client threads time between checks.
            Thread.sleep(20);
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() brings the screen through its start-up lifecycle to a resumed, visible state.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Waits for the screen to start another and returns that intent. */
    private static Intent started(Activity screen) throws InterruptedException {
        // An array lets the lambda keep the intent, since each getNextStartedActivity call takes
        // it from the queue of started intents.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    private static ProgressDialog progressDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a ProgressDialog that is showing.
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        return (ProgressDialog) dialog;
    }

    private static String text(Activity screen, int id) {
        // Non-breaking spaces become plain ones so status texts compare with literals such as
        // "Black won.   (Checkmate.)".
        return ((TextView) screen.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private static ChessboardView board(Activity screen) {
        return screen.findViewById(R.id.game_view);
    }

    private static String position(Activity screen) {
        // Only the piece-placement field of the FEN, so side to move, castling and move counters
        // play no part in comparisons.
        return board(screen).getGame().toFEN().split(" ")[0];
    }

    private static void menu(Activity screen, int id) {
        // The options menu is built before an item is chosen.
        screen.onCreateOptionsMenu(new RoboMenu(screen));
        screen.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private static void move(Activity screen, String from, String to) {
        // Two taps: one selects the piece, the other its target square.
        BoardTaps.tap(board(screen), from);
        BoardTaps.tap(board(screen), to);
    }

    /** The game screen's status line once it equals expected. */
    private static void status(Activity screen, String expected) throws InterruptedException {
        until(() -> expected.equals(text(screen, R.id.game_status)));
    }

    /** Start Game on the start screen pairs; the start screen closes and opens the game screen. */
    private Intent startGame() throws Exception {
        StartGameActivity start = open(StartGameActivity.class, null);
        start.findViewById(R.id.btnStartGame).performClick();
        // The start screen shows this progress dialog while the pairing request is pending.
        assertEquals("Waiting for the opponent…", shadowOf(progressDialog()).getMessage().toString());
        Intent intent = started(start);
        // On pairing the start screen finishes, closes its dialog and passes the game on as a
        // non-empty byte array extra.
        assertTrue(start.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PlayChessGameActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getByteArrayExtra("chessGame").length > 0);
        return intent;
    }

    /** The game screen waits for the opponent, who gets ready: the game starts. */
    private PlayChessGameActivity ready(Opponent opponent, Intent intent) throws Exception {
        PlayChessGameActivity game = open(PlayChessGameActivity.class, intent);
        status(game, "Waiting for the opponent…");
        // Pairing must have reached the opponent before it declares itself ready.
        opponent.await("paired");
        opponent.ready();
        status(game, "The game has started.");
        // The opponent sees the start only after the game screen already shows it.
        opponent.await("onStarted");
        return game;
    }

    @Test
    public void pairedGameIsPlayedByTapsToMateThenPgnIsSharedAndAnotherOpponentFound() throws Exception {
        // Bob pairs first and so waits, which makes him white and Alice black.
        Opponent bob = new Opponent("Bob");
        PlayChessGameActivity game = ready(bob, startGame());
        PlayerInfoView me = (PlayerInfoView) game.findViewById(R.id.my_info);
        PlayerInfoView opponent = (PlayerInfoView) game.findViewById(R.id.opponent_info);
        assertEquals("Alice", me.saveState().getString("playerName"));
        assertEquals("Bob", opponent.saveState().getString("playerName"));
        assertFalse(board(game).meWhite());
        // 15 minutes each; white's clock runs from the start
        assertEquals(900, me.getTime());
        assertTrue(opponent.getTime() > 890 && opponent.saveState().getBoolean("started"));
        assertFalse(me.saveState().getBoolean("started"));

        // 880 is the clock time Bob reports with his move; the game screen shows it as his
        // remaining time.
        bob.move("f2-f3", 880);
        // the opponent's clock shows the time it sent, and mine runs
        until(() -> position(game).equals("rnbqkbnr/pppppppp/8/8/8/5P2/PPPPP1PP/RNBQKBNR")
                && opponent.getTime() == 880 && me.saveState().getBoolean("started"));
        assertFalse(opponent.saveState().getBoolean("started"));
        move(game, "e7", "e5");
        bob.await("onMove [e7-e5, ");
        bob.move("g2-g4", 870);
        until(() -> position(game).equals("rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR"));
        // f3 e5 g4 Qh4 is mate in two moves for black, giving BLACK_WON by MATE on both sides.
        move(game, "d8", "h4");
        bob.await("onGameEnded [Qd8-h4, BLACK_WON, MATE]");
        status(game, "Black won.   (Checkmate.)");

        menu(game, R.id.chess_export_pgn);
        Intent share = started(game);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text holds the game in PGN move notation, ending with black's win as 0-1.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("1. f3 e5 2. g4 Qh4# 0-1"));

        // Find another opponent: this time Alice waits, so she plays white.
        menu(game, R.id.chess_find_another_opponent);
        progressDialog();
        // Alice's start request reaches the server first
        Thread.sleep(1000);
        // Carol pairs after Alice's request, so Alice is the waiting player this time.
        Opponent carol = new Opponent("Carol");
        Intent intent = started(game);
        assertTrue(game.isFinishing());
        assertEquals(PlayChessGameActivity.class.getName(), intent.getComponent().getClassName());
        PlayChessGameActivity next = ready(carol, intent);
        assertTrue(board(next).meWhite());
        // the opponent's mating move arrives with the game's end
        move(next, "f2", "f3");
        carol.await("onMove [f2-f3, ");
        carol.move("e7-e5", 890);
        until(() -> position(next).equals("rnbqkbnr/pppp1ppp/8/4p3/8/5P2/PPPPP1PP/RNBQKBNR"));
        move(next, "g2", "g4");
        carol.await("onMove [g2-g4, ");
        // Here Carol plays the same mating queen move for black against Alice as white.
        carol.move("Qd8-h4", 880);
        status(next, "Black won.   (Checkmate.)");
        until(() -> position(next).equals("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR"));
    }

    @Test
    public void offersShowAnswerButtonsAndTheAnswersArrive() throws Exception {
        Opponent bob = new Opponent("Bob");
        PlayChessGameActivity game = ready(bob, startGame());
        View acceptDraw = game.findViewById(R.id.accept_draw);
        View rejectDraw = game.findViewById(R.id.reject_draw);
        View acceptTime = game.findViewById(R.id.accept_add_time);
        View rejectTime = game.findViewById(R.id.reject_add_time);

        // A draw offer shows the accept and reject buttons and a toast; rejecting hides them and
        // reaches Bob.
        bob.game.offerDraw();
        until(() -> acceptDraw.getVisibility() == View.VISIBLE && rejectDraw.getVisibility() == View.VISIBLE);
        assertEquals("Your opponent offers a draw.", ShadowToast.getTextOfLatestToast());
        rejectDraw.performClick();
        bob.await("onWhiteDrawOfferRejected");
        until(() -> acceptDraw.getVisibility() != View.VISIBLE);

        bob.game.offerAddTime();
        until(() -> acceptTime.getVisibility() == View.VISIBLE && rejectTime.getVisibility() == View.VISIBLE);
        acceptTime.performClick();
        // An accepted add-time offer grants 60000 ms, so Alice's 900-second clock reads 900 + 60 =
        // 960.
        bob.await("onTimeIncrease [60000]");
        PlayerInfoView me = (PlayerInfoView) game.findViewById(R.id.my_info);
        until(() -> me.getTime() == 960 && acceptTime.getVisibility() != View.VISIBLE);

        // The reverse direction: Alice offers, Bob answers, and the result arrives as a toast or a
        // new status.
        menu(game, R.id.chess_offer_add_time);
        bob.await("onAddTimeOfferReceived");
        bob.game.rejectAddTimeOffer();
        until(() -> "The add time offer was rejected.".equals(ShadowToast.getTextOfLatestToast()));

        menu(game, R.id.chess_offer_draw);
        bob.await("onDrawOfferReceived");
        bob.game.acceptDrawOffer();
        status(game, "Draw.   (Draw by agreement.)");
        bob.await("onDraw [DRAW_OFFER]");
    }

    @Test
    public void resignCancelAndBackEndTheGame() throws Exception {
        Opponent bob = new Opponent("Bob");
        PlayChessGameActivity game = ready(bob, startGame());
        // Alice plays black, so her resignation is a white win by RESIGN.
        menu(game, R.id.chess_resign);
        status(game, "White won.   (Black resigned.)");
        bob.await("onWhiteWon [RESIGN]");

        Opponent carol = new Opponent("Carol");
        PlayChessGameActivity second = ready(carol, startGame());
        menu(second, R.id.chess_cancel);
        status(second, "The game was cancelled.");
        carol.await("onCancelled");

        Opponent dave = new Opponent("Dave");
        PlayChessGameActivity third = ready(dave, startGame());
        // Back during play asks first; the positive answer resigns and returns to the start
        // screen.
        third.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The game is in progress. Resign and leave?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dave.await("onWhiteWon [RESIGN]");
        assertEquals(StartGameActivity.class.getName(), started(third).getComponent().getClassName());
        assertTrue(third.isFinishing());

        // an opponent who never gets ready: the game screen gives up after 10 s
        new Opponent("Erin");
        // Erin pairs but never calls ready(), so the screen first waits and then reports a
        // cancelled game.
        PlayChessGameActivity absent = open(PlayChessGameActivity.class, startGame());
        status(absent, "Waiting for the opponent…");
        status(absent, "The game was cancelled.");
    }

    @Test
    public void startFailsWithoutServerAndCancelledStartIsWithdrawn() throws Exception {
        // With no server listening, Start Game ends in an error text and the waiting dialog
        // closes.
        server.stop();
        StartGameActivity start = open(StartGameActivity.class, null);
        start.findViewById(R.id.btnStartGame).performClick();
        until(() -> "Cannot connect to the game server.".equals(text(start, R.id.gameStartStatus)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server.start(PORT);

        start.findViewById(R.id.btnStartGame).performClick();
        ProgressDialog waiting = progressDialog();
        // the start request has reached the server
        Thread.sleep(1000);
        // Cancelling the waiting dialog withdraws the start request already on the server.
        waiting.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Opponent bob = new Opponent("Bob");
        Opponent carol = new Opponent("Carol");
        bob.await("paired");
        carol.await("paired");
        // Bob and Carol pair with each other, so the withdrawn request was no longer waiting to be
        // paired.
        assertEquals("Carol", bob.game.getOpponentName());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The start screen launches nothing and clears its status after the cancel.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals("", text(start, R.id.gameStartStatus));
    }

    @Test
    public void connectionRestoreDialogShowsAndPlayGoesOn() throws Exception {
        Opponent bob = new Opponent("Bob");
        PlayChessGameActivity game = ready(bob, startGame());
        bob.move("e2-e4", 890);
        until(() -> position(game).equals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR"));

        // unreachable just as the app moves: the move goes out again once the connection is back
        server.stop();
        move(game, "e7", "e5");
        restoreDialog();
        bob.await("onFailure");
        Thread.sleep(1000);
        server.start(PORT);
        // After the restart both sides restore and the undelivered move e7-e5 reaches Bob.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        bob.await("onRestored");
        bob.await("onMove [e7-e5, ");
        assertEquals("The game has started.", text(game, R.id.game_status));
        bob.move("Ng1-f3", 880);
        until(() -> position(game).equals("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R"));
        move(game, "b8", "c6");
        bob.await("onMove [Nb8-c6, ");

        // back up without the game: the restore fails and the game ends
        server.stop();
        restoreDialog();
        // A fresh server knows no game, so the app's restore fails and the game ends with a
        // communication failure.
        server = new GameServer("de");
        server.start(PORT);
        status(game, "Communication with the server failed.");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void restoreDialog() throws InterruptedException {
        until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Restoring the connection…", shadowOf(progressDialog()).getMessage().toString());
    }

    @Test
    public void recreatedGameScreenGoesOn() throws Exception {
        Opponent bob = new Opponent("Bob");
        PlayChessGameActivity game = ready(bob, startGame());
        bob.move("d2-d4", 890);
        until(() -> position(game).equals("rnbqkbnr/pppppppp/8/8/3P4/8/PPP1PPPP/RNBQKBNR"));
        move(game, "d7", "d5");
        bob.await("onMove [d7-d5, ");

        // recreated while it waits for white's move
        ActivityController<?> controller = screens.get(screens.size() - 1);
        // recreate() replaces the activity; the new one must show the same position, opponent and
        // status.
        controller.recreate();
        Activity again = (Activity) controller.get();
        assertEquals("rnbqkbnr/ppp1pppp/8/3p4/3P4/8/PPP1PPPP/RNBQKBNR", position(again));
        assertEquals("Bob", ((PlayerInfoView) again.findViewById(R.id.opponent_info)).saveState().getString("playerName"));
        assertEquals("The game has started.", text(again, R.id.game_status));
        bob.move("c2-c4", 880);
        // Moves keep flowing to and from the recreated screen.
        until(() -> position(again).equals("rnbqkbnr/ppp1pppp/8/3p4/2PP4/8/PP2PPPP/RNBQKBNR"));
        move(again, "e7", "e6");
        bob.await("onMove [e7-e6, ");
    }
}
