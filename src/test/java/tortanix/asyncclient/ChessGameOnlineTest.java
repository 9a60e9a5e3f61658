/*
 * Plays real games between two ChessGame clients over HTTP, against a GameServer started on a free
 * port for each test: pairing, moves until mate, PGN export, draw and add-time offers,
 * resignation, cancellation, saving and restoring a game, and restoring the connection after the
 * server restarts. A Recorder turns every callback into text that the tests wait for. Further
 * tests drive ChessServer, ChessGameCommunicationChannel and ApacheAsyncClient directly, some
 * against a small HttpServer whose canned answers make the timing and reply cases repeatable.
 */
package tortanix.asyncclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import tortanix.asyncclient.continuation.ConnectionRestoreContinuation;
import tortanix.asyncclient.continuation.GameCommunicationContinuation;
import tortanix.asyncclient.continuation.MakeMoveContinuation;
import tortanix.asyncclient.continuation.PgnExportContinuation;
import tortanix.asyncclient.continuation.PingContinuation;
import tortanix.asyncclient.continuation.PlayerActionContinuation;
import tortanix.asyncclient.httpclient.ApacheAsyncClient;
import tortanix.asyncclient.httpclient.CompletionHandler;
import tortanix.asyncclient.model.ChessGameCallbacks;
import tortanix.asyncclient.model.ChessGameData;
import tortanix.asyncclient.response.ChessGameEvent;
import tortanix.asyncclient.response.GameCommunicationResponse;
import tortanix.asyncclient.response.PingResponse;
import tortanix.stubserver.GameServer;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two tortanix.asyncclient.ChessGame clients play through the stand-in game server. Robolectric
 * runs them because loopj logs through android.util.Log on its failure paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ChessGameOnlineTest {

    /**
     * Static so that Player and startedGame, which have no test instance, can read the current
     * server and its host.
     */
    static GameServer server;
    static String host;

    /** A server of its own for each test, so that nothing a test leaves waiting pairs in the next. */
    @Before
    public void startServer() throws Exception {
        // The country code given here is what clients later report as the opponent's country.
        server = new GameServer("de");
        // Port 0 lets the system pick a free port, which host then records for the clients and for
        // the restart in the connection test.
        server.start(0);
        host = "localhost:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Every callback and continuation result, kept as text until a test takes it. */
    static class Recorder extends EventLog implements ChessGameCallbacks, PgnExportContinuation,
            PlayerActionContinuation, ConnectionRestoreContinuation, MakeMoveContinuation, PingContinuation {
        /** Run inside onMove, as a caller that answers a move at once. */
        volatile java.util.concurrent.Callable<?> onMoveAction;
        /**
         * Each callback adds one text entry whose leading words name the event, so tests wait on a
         * prefix such as "move e2-e4" and can read the rest from the entry returned.
         */
        public void onMoveDelivered() { add("delivered"); }
        public void onStarted() { add("started"); }
        public void onMove(String move, long time) {
            add("move " + move + " " + time);
            try {
                // The action runs after the move is recorded, so the entry exists even if the
                // action fails; its exception is recorded as a failure instead of reaching the
                // caller.
                if (onMoveAction != null) onMoveAction.call();
            } catch (Exception e) {
                add("failure " + e);
            }
        }
        public void onPing(long latency) { add("ping " + latency); }
        public void onTimeIncrease(long ms) { add("timeIncrease " + ms); }
        /**
         * Only the event is recorded, not the ping value passed in.
         */
        public void onTimerLag(long ping) { add("timerLag"); }
        public void onFailure(Throwable e) { add("failure " + e); }
        public void onFailure(String e) { add("failure " + e); }
        public void onGameEnded(String move, String result, String end) { add("ended " + move + " " + result + " " + end); }
        public void onPgn(String pgn) { add("pgnEvent"); }
        public void onDrawOfferReceived() { add("drawOffer"); }
        public void onCancelled() { add("cancelled"); }
        public void onAddTimeOfferReceived() { add("addTimeOffer"); }
        public void onDraw(String end) { add("draw " + end); }
        public void onWhiteWon(String end) { add("whiteWon " + end); }
        public void onBlackWon(String end) { add("blackWon " + end); }
        public void onWhiteAddTimeRejected() { add("whiteAddTimeRejected"); }
        public void onBlackAddTimeRejected() { add("blackAddTimeRejected"); }
        public void onWhiteDrawOfferRejected() { add("whiteDrawOfferRejected"); }
        public void onBlackDrawOfferRejected() { add("blackDrawOfferRejected"); }
        public void onStartGameTimeout() { add("startTimeout"); }
        public void onExported(String pgn) { add("pgn " + pgn); }
        public void onCompleted() { add("completed"); }
        public void onRestored(long myTime, long opponentTime) { add("restored " + myTime + " " + opponentTime); }
        public void onConnectionFailure() { add("connectionFailure"); }
        public void onStopped() { add("stopped"); }
    }

    static class Player {
        final Recorder rec = new Recorder();
        final ChessGame game;

        Player(String name, boolean min15, boolean min5, boolean min1) {
            // The three flags offer 15, 5 and 1 minute games, in that order.
            game = new ChessGame(host, rec, name, min15, min5, min1);
        }

        void startAndPair() throws Exception {
            // The location id is derived from the game's hash code, and the runnable records
            // "paired" once the server has matched this player.
            game.startUnregisteredPlayerGame("browser-" + game.hashCode(), () -> rec.add("paired"));
        }
    }

    /** Pairs two new players (15/5 min against 5/1 min), both ready and started; white first. */
    static Player[] startedGame(String name) throws Exception {
        Player a = new Player(name + "A", true, true, false);
        Player b = new Player(name + "B", false, true, true);
        a.startAndPair();
        // one at a time: loopj 1.4.3 shares one HttpContext between a client's concurrent requests
        Thread.sleep(300);
        b.startAndPair();
        a.rec.await("paired");
        b.rec.await("paired");
        // The pair is reordered so that index 0 holds the white player; the assertion checks that
        // the other one is black.
        Player[] p = a.game.isWhite() ? new Player[] {a, b} : new Player[] {b, a};
        assertFalse(p[1].game.isWhite());
        for (Player player : p) {
            // Every player is marked ready first and only then awaited, so no wait blocks the
            // other player's ready call.
            player.game.playerReady();
        }
        for (Player player : p) {
            player.rec.await("started");
        }
        // the channel calls the game's own onStarted (its state) after the recorder's
        Thread.sleep(100);
        return p;
    }

    @Test
    public void pairedPlayersExchangeMovesUntilMateAndExportPgn() throws Exception {
        Player[] p = startedGame("mate");
        Player white = p[0], black = p[1];
        // Five minutes is the only time control both players offered, so the game clock is 300
        // seconds.
        assertEquals(300, white.game.getTime());
        assertEquals(white.game.getMyName(), black.game.getOpponentName());
        assertEquals("de", black.game.getOpponentCountryCode());

        // black's first-move wait outlives the client's 8 s timeout and is asked again
        Thread.sleep(9000);
        // The number sent with a move reaches the opponent unchanged, as the entry "move f2-f3
        // 295" shows.
        white.game.makeMove("f2-f3", 295);
        white.rec.await("delivered");
        black.rec.await("move f2-f3 295");
        black.game.makeMove("e7-e5", 290);
        white.rec.await("move e7-e5 290");
        white.game.makeMove("g2-g4", 280);
        black.rec.await("move g2-g4 280");
        black.game.makeMove("Qd8-h4", 270);
        // The mating side gets null as the move in its end event, while the mated side gets the
        // mating move Qd8-h4.
        black.rec.await("ended null BLACK_WON MATE");
        white.rec.await("ended Qd8-h4 BLACK_WON MATE");
        white.rec.await("blackWon MATE");

        white.game.exportPgn(white.rec);
        String pgn = white.rec.await("pgn ");
        // The coordinate moves come back as SAN, so f2-f3 through Qd8-h4 export as 1. f3 e5 2. g4
        // Qh4# 0-1.
        assertTrue(pgn, pgn.contains("1. f3 e5 2. g4 Qh4# 0-1"));
    }

    @Test
    public void offersAreAcceptedAndRejected() throws Exception {
        Player[] p = startedGame("offers");
        Player white = p[0], black = p[1];

        white.game.offerDraw();
        black.rec.await("drawOffer");
        black.game.rejectDrawOffer();
        // A rejected draw offer is reported to both players and is named after the side that
        // offered it.
        white.rec.await("whiteDrawOfferRejected");
        black.rec.await("whiteDrawOfferRejected");

        black.game.offerAddTime();
        white.rec.await("addTimeOffer");
        white.game.rejectAddTimeOffer();
        // Black's first add-time offer is rejected; the second is accepted, and both players
        // receive the 60000 ms increase.
        black.rec.await("blackAddTimeRejected");
        black.game.offerAddTime();
        white.rec.await("addTimeOffer");
        white.game.acceptAddTimeOffer();
        white.rec.await("timeIncrease 60000");
        black.rec.await("timeIncrease 60000");

        white.game.makeMove("e2-e4", 290);
        black.rec.await("move e2-e4 290");
        black.game.offerDraw();
        white.rec.await("drawOffer");
        white.game.acceptDrawOffer();
        // Accepting is reported to both sides as a draw by DRAW_OFFER.
        white.rec.await("draw DRAW_OFFER");
        black.rec.await("draw DRAW_OFFER");
        // has looks for any entry beginning with "failure", so this shows that no call in the
        // whole sequence failed.
        assertFalse(white.rec.has("failure") || black.rec.has("failure"));
    }

    @Test
    public void resignAndCancelEndBothGames() throws Exception {
        Player[] p = startedGame("resign");
        p[0].game.makeMove("d2-d4", 299);
        p[1].rec.await("move d2-d4");
        p[1].game.resign();
        // Black resigns, so both players see a white win by RESIGN.
        p[0].rec.await("whiteWon RESIGN");
        p[1].rec.await("whiteWon RESIGN");
        p[0].rec.await("ended null WHITE_WON RESIGN");
        p[0].game.makeMove("e2-e4", 290);
        // Once the game has ended, a further move fails in the callbacks with "Game is over".
        p[0].rec.await("failure Game is over");

        Player[] q = startedGame("cancel");
        q[0].game.cancelGame();
        q[0].rec.await("cancelled");
        q[1].rec.await("cancelled");
        // The cancel reaches the other player both as cancelled and as an end event with the
        // result CANCELED and the end CANCELLED.
        q[1].rec.await("ended null CANCELED CANCELLED");
    }

    @Test
    public void savedGameGoesOnAfterRestoreAndStoppedGameStopsPolling() throws Exception {
        Player[] p = startedGame("saved");
        Player white = p[0], black = p[1];
        byte[] saved = black.game.serializeData();
        // The saved bytes carry the game, so after the original is stopped, a new ChessGame
        // restored from them and started takes over black's side.
        black.game.stop();

        Recorder restoredRec = new Recorder();
        ChessGame restored = new ChessGame(saved, restoredRec);
        restored.start();
        white.game.makeMove("Ng1-f3", 298);
        restoredRec.await("move Ng1-f3 298");
        restored.makeMove("Ng8-f6", 297);
        white.rec.await("move Ng8-f6 297");
        white.game.offerDraw();
        restoredRec.await("drawOffer");
        Thread.sleep(500);
        // After 500 ms the stopped instance has recorded neither the move nor the draw offer, so
        // it no longer receives events.
        assertFalse(black.rec.has("move") || black.rec.has("drawOffer"));

        // a move made inside onMove still awaits the reply in a game saved and restored again
        restoredRec.onMoveAction = () -> {
            // The action clears itself first so that it answers only the first move.
            restoredRec.onMoveAction = null;
            restored.makeMove("Nb8-c6", 290);
            return null;
        };
        white.game.makeMove("Nb1-c3", 295);
        white.rec.await("move Nb8-c6 290");
        // The second save is taken just after the nested move, and a third instance restored from
        // it still receives white's next move.
        byte[] savedAgain = restored.serializeData();
        restored.stop();
        Recorder againRec = new Recorder();
        new ChessGame(savedAgain, againRec).start();
        white.game.makeMove("e2-e4", 285);
        againRec.await("move e2-e4 285");
    }

    @Test
    public void cancelledChannelDropsThePollAnswerUnderWay() throws Exception {
        List<GameCommunicationContinuation> polls = new ArrayList<>();
        // The server only stores each poll continuation without answering, so the test decides
        // when an answer arrives.
        ChessServer server = new ChessServer() {
            @Override
            public void gameCommunication(String playerName, String gameId, long lastReceived,
                    GameCommunicationContinuation continuation, FutureHolder futureHolder) {
                polls.add(continuation);
            }
        };
        Recorder rec = new Recorder();
        tortanix.asyncclient.model.Player w = new tortanix.asyncclient.model.Player("w", "de");
        ChessGameCommunicationChannel channel = new ChessGameCommunicationChannel(
                new ChessGameData("g", 300, w, new tortanix.asyncclient.model.Player("b", "de"), true), server, rec, 0);
        channel.start();
        // Cancelling right after start leaves the first poll unanswered; its answer is then
        // delivered by hand.
        channel.cancel();
        try {
            polls.get(0).onEventsReceived(Collections.singletonList(new ChessGameEvent(1, "drawOffer", null, 0, null)));
        } catch (CancellationException expected) {
        }
        assertFalse(rec.has("drawOffer"));
        // A single stored poll shows that the cancelled channel did not start another.
        assertEquals(1, polls.size());
    }

    /**
     * A server of the test's own that answers as the game server may: a move with the opponent's
     * reply (and an explicit timerlag false), a ping 600 ms late echoing its clientTime, the clocks.
     */
    static HttpServer answeringServer() throws Exception {
        // Bound to loopback on port 0, so the system picks a free port.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = "[]";
            if (path.endsWith("makeMoveNoWait")) {
                // The move answer already carries the opponent's reply e7-e5 and its time.
                body = "{\"game\":\"g\",\"move\":\"e7-e5\",\"time\":290,\"timerlag\":false}";
            } else if (path.endsWith("ping")) {
                try {
                    // The delay makes every measured round trip at least 600 ms.
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                }
                // The regex copies the clientTime query value into the answer, so a query with
                // clientTime=42 gives {"clientTime":42}.
                body = "{\"clientTime\":" + exchange.getRequestURI().getQuery().replaceAll(".*clientTime=(\\d+).*", "$1") + "}";
            } else if (path.endsWith("getServerTime")) {
                body = "{\"myServerTime\":250,\"opponentServerTime\":300}";
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // body.length() is used as the byte count, which holds because every body here is
            // ASCII.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        // A cached pool keeps the slow ping from holding up other requests.
        fake.setExecutor(Executors.newCachedThreadPool());
        fake.start();
        // The URL manager is a shared instance, so from here on the server calls built from it go
        // to this fake server.
        TortaNixUrlManager.getInstance().configure("localhost:" + fake.getAddress().getPort());
        return fake;
    }

    @Test
    public void replyInTheMoveAnswerIsPassedOnAndPingsMeasureTheRoundTrip() throws Exception {
        HttpServer fake = answeringServer();
        ChessServer server = new ChessServer();
        server.setLocationId("here");
        Recorder rec = new Recorder();
        server.makeMove("w", "g", "e2-e4", 295, rec, new FutureHolder());
        rec.await("delivered");
        // The reply found in the move answer reaches onMove right after delivery, with no polling
        // involved.
        rec.await("move e7-e5 290");

        // a slow link is not taken as restored
        server.ping(rec, new FutureHolder());
        assertTrue(Long.parseLong(rec.await("ping ").substring(5)) >= 600);
        // With 100 as the first argument, below the 600 ms delay, the check ends in
        // connectionFailure; with 1000 it succeeds.
        server.waitRestoreConnection("w", "g", 100, 3000, true, rec, new FutureHolder());
        rec.await("connectionFailure");
        assertFalse(rec.has("restored"));
        server.waitRestoreConnection("w", "g", 1000, 3000, true, rec, new FutureHolder());
        // The restored clocks come from getServerTime: 250 for this player and 300 for the
        // opponent.
        rec.await("restored 250 300");
        fake.stop(0);
    }

    @Test
    public void cancelledStartIsNotPaired() throws Exception {
        Player withdrawn = new Player("withdrawn", false, false, true);
        // This player offers only 1 minute games, like the two later players, so it would be a
        // candidate for their pairing if the cancel did not remove it.
        withdrawn.startAndPair();
        Thread.sleep(1000);
        withdrawn.game.cancelGameStart(withdrawn.rec);
        withdrawn.rec.await("completed");

        Player a = new Player("laterA", false, false, true);
        Player b = new Player("laterB", false, false, true);
        a.startAndPair();
        // one at a time: loopj 1.4.3 shares one HttpContext between a client's concurrent requests
        Thread.sleep(300);
        b.startAndPair();
        a.rec.await("paired");
        b.rec.await("paired");
        assertEquals(b.game.getMyName(), a.game.getOpponentName());
        // The later players were paired with each other, and the withdrawn one was never paired.
        assertFalse(withdrawn.rec.has("paired"));
    }

    @Test
    public void connectionIsRestoredAfterServerWasUnreachable() throws Exception {
        Player[] p = startedGame("restore");
        Player white = p[0], black = p[1];
        white.game.makeMove("c2-c4", 250);
        black.rec.await("move c2-c4 250");

        server.stop();
        // With the server gone, the requests of both players fail.
        black.rec.await("failure");
        white.rec.await("failure");
        for (Player player : p) {
            // Both start waiting for the server before it comes back a second later, on the same
            // port read from host.
            player.game.waitRestoreConnection(1000, 20000, player.rec);
        }
        Thread.sleep(1000);
        server.start(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
        // Each player gets its own clock first: black still has 300, and white has the 250 it sent
        // with c2-c4.
        black.rec.await("restored 300 250");
        white.rec.await("restored 250 300");

        black.game.makeMove("c7-c5", 240);
        // Moves and offers pass between the players again after the restore.
        white.rec.await("move c7-c5 240");
        white.game.offerDraw();
        black.rec.await("drawOffer");
    }

    /** Records what a raw call delivers: the value's text, or the failure. */
    static <T> CompletionHandler<T> handler(Recorder rec, java.util.function.Function<T, String> text) {
        // Adapts a raw client call to the Recorder: a result is turned into text by the given
        // function, and a failure is recorded with the prefix "failure ".
        return new CompletionHandler<T>() {
            public void onSuccess(T result) { rec.add(text.apply(result)); }
            public void onThrowable(Throwable t) { rec.add("failure " + t); }
        };
    }

    @Test
    public void apacheClientMakesTheThreeKindsOfCallAndRejectsNonJson() throws Exception {
        Player[] p = startedGame("apache");
        p[0].game.makeMove("e2-e4", 290);
        p[1].rec.await("move e2-e4");
        String gameId = p[0].game.getData().gameId;
        TortaNixUrlManager urls = TortaNixUrlManager.getInstance();
        ApacheAsyncClient client = new ApacheAsyncClient();
        Recorder rec = new Recorder();

        // The ping URL carries 42 as clientTime, which the server echoes back.
        client.makeServerCall(client.getUltraShortTimeout(), urls.getPingUrl(42), PingResponse.class,
                handler(rec, (PingResponse r) -> "ping " + r.clientTime));
        rec.await("ping 42");
        client.makeServerCall(client.getShortTimeout(), urls.getGameCommunicationUrl("x", "y", "no-such-game", 0),
                new TypeToken<List<GameCommunicationResponse>>() {}.getType(),
                handler(rec, (List<GameCommunicationResponse> r) -> "events " + r.size() + " " + r.get(0).error));
        // An unknown game id still answers with a one-element list whose error field reads
        // "Unknown game".
        rec.await("events 1 Unknown game");
        // Without a response type the body comes back as text; after one move the PGN holds "1. e4
        // *".
        client.makeServerCall(client.getLongTimeout(), urls.getExportPgnUrl(gameId),
                handler(rec, (String pgn) -> "text " + pgn));
        assertTrue(rec.await("text ").contains("1. e4 *"));

        // The PGN text cannot be parsed as a PingResponse, so only a failure is recorded and
        // onSuccess never runs.
        client.makeServerCall(client.getClientActions(), urls.getExportPgnUrl(gameId), PingResponse.class,
                handler(rec, (PingResponse r) -> "parsed"));
        rec.await("failure ");
        assertFalse(rec.has("parsed"));
    }
}
