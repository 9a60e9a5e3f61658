/*
 * Issues each TortaNix server request through one AsyncClient and turns the reply or failure into
 * calls on a caller-supplied continuation. registerOnlinePlayer stores the server-assigned
 * locationId that later game URLs embed, so it must succeed first. Each request's result goes into
 * the caller's FutureHolder, and most handlers turn a success that arrives on a cancelled holder
 * into a CancellationException. Volatile fields are shared across calls: stopped ends the polling
 * loops, a channel flag allows one game-communication poll at a time, and a counter reset by
 * successful polls caps connection-restore attempts. makeMove chains into waitMove polling, and
 * waitRestoreConnection reschedules itself on a static timer.
 */
package tortanix.asyncclient;

import tortanix.asyncclient.continuation.ConnectionRestoreContinuation;
import tortanix.asyncclient.continuation.GameCommunicationContinuation;
import tortanix.asyncclient.continuation.GameStartedContinuation;
import tortanix.asyncclient.continuation.GetServerTimeContinuation;
import tortanix.asyncclient.continuation.MakeMoveContinuation;
import tortanix.asyncclient.continuation.PgnExportContinuation;
import tortanix.asyncclient.continuation.PingContinuation;
import tortanix.asyncclient.continuation.PlayerActionContinuation;
import tortanix.asyncclient.continuation.PlayerReadyContinuation;
import tortanix.asyncclient.continuation.PlayerRegisteredContinuation;
import tortanix.asyncclient.exceptions.InvalidServerResponseException;
import tortanix.asyncclient.httpclient.AsyncClient;
import tortanix.asyncclient.httpclient.CompletionHandler;
import tortanix.asyncclient.httpclient.LoopjAsyncClient;
import tortanix.asyncclient.model.ChessGameData;
import tortanix.asyncclient.model.Player;
import tortanix.asyncclient.response.ChessGameEvent;
import tortanix.asyncclient.response.GameCommunicationResponse;
import tortanix.asyncclient.response.GameStartedResponse;
import tortanix.asyncclient.response.GetServerTimeResponse;
import tortanix.asyncclient.response.MakeMoveResponse;
import tortanix.asyncclient.response.OnlinePlayerRegisteredResponse;
import tortanix.asyncclient.response.PingResponse;
import tortanix.asyncclient.response.PlayerActionResponse;
import tortanix.asyncclient.response.PlayerReadyResponse;

import com.google.gson.reflect.TypeToken;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps each TortaNix server request in an async call. Results are routed to the given
 * continuation. Timeouts on the main calls are retried by issuing the same request again with the
 * same FutureHolder, so cancelling that holder also covers the retry.
 */
class ChessServer {

    private static final Logger logger = LoggerFactory.getLogger(ChessServer.class);

    /**
     * Static, so every ChessServer instance shares this one-thread timer. Only
     * waitRestoreConnection uses it, to delay each follow-up ping by two seconds. Because it has a
     * single thread, scheduled retries from all instances run one after another.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Server-assigned login location, set from the registration reply or through setLocationId,
     * and embedded in every game URL. Until it is set, cancelGameStart returns without a request,
     * and the other game calls fail their locationId assertions when assertions are enabled.
     */
    private String locationId;

    /**
     * Transport for every request. Each call picks one of its time limits (ultra short, short,
     * long, or the client-actions one), and the result of each call is handed to the FutureHolder.
     */
    private AsyncClient client;

    /**
     * Counts waitRestoreConnection sequences started since the last successful game-communication
     * poll, delivered move or waitMove reply; each of those resets it to zero. With MAX_RETRY at
     * 5, the fifth starting call without a reset in between reports a connection failure instead
     * of pinging.
     */
    private volatile int connectionRestoreCount;

    /**
     * Set only through setStopped. When it is true, gameCommunication and waitMove return without
     * issuing a request or calling the continuation, and waitRestoreConnection reports onStopped.
     */
    private volatile boolean stopped;

    /**
     * True while a game-communication request is outstanding, so a second gameCommunication call
     * returns at once instead of opening a parallel poll. Every handler path clears it before
     * acting.
     */
    private volatile boolean gameCommunicationChannelOpen = false;

    /**
     * Number of starting waitRestoreConnection calls, as tracked by connectionRestoreCount, at
     * which the restore is given up.
     */
    private final int MAX_RETRY = 5;

    /**
     * Each instance creates its own Loopj-based client; only the scheduler is shared between
     * instances.
     */
    ChessServer() {
        client = new LoopjAsyncClient();
    }

    /**
     * Does not stop the client itself; stop() does that. The flag is read when a polling or
     * restore call begins, so a request already in flight still completes and reaches its handler.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Lets the caller supply a location directly instead of registering. Later calls read it when
     * they build their URLs.
     */
    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getLocationId() {
        return locationId;
    }

    /**
     * Reports whether t or any exception in its cause chain is a TimeoutException or a
     * SocketTimeoutException. The handlers use the answer to choose between reissuing the request
     * and reporting failure. A CancellationException routed from a cancelled holder is never
     * treated as a timeout.
     */
    private boolean isTimeout(Throwable t) {
        assert t != null;
        boolean result = t instanceof TimeoutException;
        if (!result) {
            // The walk starts at t itself, so a SocketTimeoutException thrown directly is caught
            // as well as one wrapped as a cause.
            for(Throwable c = t; c != null; c = c.getCause()) {
                if (c instanceof TimeoutException ||
                        c instanceof SocketTimeoutException) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Builds a log string from the class name, a colon, the message (printed as null when there is
     * none), a newline and then the full stack trace.
     */
    private static String getExceptionDetails(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        try {
            pw.print(t.getClass().getName());
            pw.print(":");
            pw.print(t.getMessage());
            pw.print("\n");
            t.printStackTrace(pw);
        } finally {
            // Flushing in finally makes sure all printed text has reached the StringWriter before
            // toString reads it.
            pw.flush();
            sw.flush();
        }
        return sw.toString();
    }

    /**
     * Registers the player at a location using the short timeout. On an error-free reply it stores
     * the returned loginLocationId and then calls continuation.onSuccess, so the location is in
     * place when the continuation starts game calls. A reply that carries an error string goes to
     * onFailure(String), and transport errors go to onFailure(Throwable).
     */
    public void registerOnlinePlayer(final String playerName, final String playerLocation,
                                     final PlayerRegisteredContinuation continuation,
                                     final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert playerLocation != null && playerLocation.length() > 0;
        assert continuation != null;
        assert futureHolder != null;

        futureHolder.setFutures(client.makeServerCall(client.getShortTimeout(),
            TortaNixUrlManager.getInstance().getRegisterOnlinePlayerUrl(playerName, playerLocation),
            OnlinePlayerRegisteredResponse.class,
            new CompletionHandler<OnlinePlayerRegisteredResponse>() {

                // Per handler: set when this request times out and is reissued, after which this
                // handler ignores any further throwable. The reissued call gets a new handler with
                // its own flag, so each successive timeout reissues the request again.
                private volatile boolean timeoutReceived = false;

                @Override
                public void onSuccess(OnlinePlayerRegisteredResponse jsonResponse) throws Exception {
                    // A reply that arrives after the holder was cancelled is not delivered. It
                    // becomes a CancellationException, which isTimeout rejects, so the
                    // continuation gets onFailure unless this handler has already retried.
                    if (futureHolder.isCancelled()) {
                        onThrowable(new CancellationException());
                    } else {
                        if (jsonResponse.error == null) {
                            logger.info(String.format("Got location '%s' for player '%s'",
                                jsonResponse.loginLocationId, playerName));

                            // Stored before the continuation runs, so any calls the continuation
                            // makes read the new location.
                            locationId = jsonResponse.loginLocationId;

                            continuation.onSuccess();
                        } else {
                            fail(jsonResponse.error);
                        }
                    }
                }

                @Override
                public void onThrowable(Throwable t) {
                    if (!timeoutReceived) {
                        // Only a timeout is retried, by calling registerOnlinePlayer again with
                        // the same arguments and holder. Any other throwable is logged and
                        // reported once.
                        if (isTimeout(t)) {
                            timeoutReceived = true;
                            try {
                                registerOnlinePlayer(playerName, playerLocation, continuation, futureHolder);
                            } catch (Exception e) {
                                logger.error(String.format(
                                    "Error in registerOnlinePlayer '%s'", getExceptionDetails(t)));
                                continuation.onFailure(t);
                            }
                        } else {
                            logger.error(String.format(
                                "Error in registerOnlinePlayer '%s'", getExceptionDetails(t)));
                            continuation.onFailure(t);
                        }
                    }
                }

                // Server-reported errors arrive as strings and go to the String overload of
                // onFailure.
                private void fail(String message) {
                    logger.error(String.format("Error in registerOnlinePlayer '%s'", message));
                    continuation.onFailure(message);
                }
            }));
    }

    /**
     * Asks the server to cancel a pending game start for this player and location, then calls
     * onCompleted on any reply without looking at its content. It does not check whether the
     * holder is cancelled, and it does not retry on timeout.
     */
    public void cancelGameStart(final String playerName, final PlayerActionContinuation continuation,
                                final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert continuation != null;

        // The assertion above runs only when assertions are enabled. This check is what returns,
        // without calling the continuation, when no location has been registered.
        if (locationId == null) {
            logger.info(String.format("Exiting from cancelStartGame because locationId wasn't assigned yet"));
            return;
        }

        // The client is stopped first, before the cancel request is issued on that same client.
        client.stop();

        futureHolder.setFutures(client.makeServerCall(client.getShortTimeout(),
            TortaNixUrlManager.getInstance().getCancelStartGameUrl(playerName, locationId),
            Object.class, new CompletionHandler<Object>() {
                @Override
                public void onSuccess(Object response) throws Exception {
                    continuation.onCompleted();
                }

                @Override
                public void onThrowable(Throwable t) {
                    logger.error(String.format("Error in cancelGameStart %s", getExceptionDetails(t)));
                    continuation.onFailure(t);
                }

                private void fail(String message) {
                    logger.error(String.format("Error in cancelGameStart '%s'", message));
                    continuation.onFailure(message);
                }
        }));
    }

    /**
     * Requests a game using the long timeout and passes the three time-control flags as given. On
     * a valid reply it builds the two Player objects and a ChessGameData and hands them to
     * onStarted. A reply with an error string goes to onFailure(String), and one that fails
     * isValid throws InvalidServerResponseException out of onSuccess.
     */
    public void startGame(final String playerName, final boolean min15, final boolean min5, final boolean min1,
                          final GameStartedContinuation continuation,
                          final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert continuation != null;

        futureHolder.setFutures(client.makeServerCall(client.getLongTimeout(),
            TortaNixUrlManager.getInstance().getStartGameUrl(playerName, locationId, min15, min5, min1),
            GameStartedResponse.class,
            new CompletionHandler<GameStartedResponse>() {

                private volatile boolean timeoutReceived = false;

                @Override
                public void onSuccess(GameStartedResponse startedResponse) throws Exception {

                    // A reply after cancellation is turned into a CancellationException.
                    // onThrowable below drops everything once the holder is cancelled, so in that
                    // case the continuation hears nothing from this call.
                    if (futureHolder.isCancelled()) {
                        onThrowable(new CancellationException());
                    } else {
                        if (startedResponse.error == null) {
                            if (!startedResponse.isValid()) {
                                logger.error(String.format("Invalid response for startGame"));
                                throw new InvalidServerResponseException("Invalid server response");
                            }

                            // Each Player pairs a name with the country code from the reply. The
                            // game id, time and playWhite are passed through to ChessGameData
                            // unchanged.
                            Player white = new Player(startedResponse.white, startedResponse.whiteCountryCode);
                            Player black = new Player(startedResponse.black, startedResponse.blackCountryCode);
                            ChessGameData gameData = new ChessGameData(startedResponse.gameId,
                                startedResponse.time, white, black, startedResponse.playWhite);

                            continuation.onStarted(gameData);
                        } else {
                            fail(startedResponse.error);
                        }
                    }
                }

                @Override
                public void onThrowable(Throwable t) {
                    // Unlike the other handlers, this one ignores every throwable, timeouts
                    // included, once the holder is cancelled, so cancelling also ends the retry
                    // chain.
                    if (!futureHolder.isCancelled()) {
                        if (!timeoutReceived) {
                            if (isTimeout(t)) {
                                timeoutReceived = true;

                                try {
                                    // A timeout reissues the same long-timeout request with the
                                    // same flags, continuation and holder.
                                    startGame(playerName, min15, min5, min1, continuation, futureHolder);
                                } catch (Exception e) {
                                    logger.error(String.format("Error in startGame '%s'", getExceptionDetails(t)));
                                    continuation.onFailure(t);
                                }
                            } else {
                                logger.error(String.format("Error in startGame %s", getExceptionDetails(t)));
                                continuation.onFailure(t);
                            }
                        }
                    }
                }

                private void fail(String message) {
                    logger.error(String.format("Error in startGame '%s'", message));
                    continuation.onFailure(message);
                }
        }));
    }

    /**
     * Long-polls for game events newer than lastReceived and delivers them to onEventsReceived as
     * a list of ChessGameEvent. Only one poll runs at a time, guarded by
     * gameCommunicationChannelOpen. It does not poll again by itself after a delivery; only a
     * timeout makes it reissue the request.
     */
    public void gameCommunication(final String playerName, final String gameId, final long lastReceived,
                                  final GameCommunicationContinuation continuation,
                                  final FutureHolder futureHolder) throws Exception {

        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;
        assert continuation != null;

        // Returns silently if a poll is already outstanding; the continuation passed to this
        // second call is never invoked.
        if (gameCommunicationChannelOpen) {
            return;
        }

        // This is checked before the channel flag is set, so a stopped server leaves the flag
        // false.
        if (stopped) {
            logger.info(String.format("Exiting game communication for player '%s' in game '%s', last received '%d'",
                playerName, gameId, lastReceived));
            return;
        }

        logger.info(String.format("Game communication for player '%s' in game '%s', last received '%d'",
            playerName, gameId, lastReceived));

        // Set before the request is issued and cleared at the start of every handler path. On the
        // timeout retry, the recursive call sets it again.
        gameCommunicationChannelOpen = true;

        // The anonymous TypeToken subclass captures the generic List<GameCommunicationResponse>
        // type for Gson, which a plain class literal cannot express.
        futureHolder.setFutures(client.makeServerCall(client.getShortTimeout(),
            TortaNixUrlManager.getInstance().getGameCommunicationUrl(playerName, locationId, gameId, lastReceived),
            new TypeToken<List<GameCommunicationResponse>>() {}.getType(),
            new CompletionHandler<List<GameCommunicationResponse>>() {

                private volatile boolean timeoutReceived = false;

                @Override
                public void onSuccess(List<GameCommunicationResponse> parsedResponse) throws Exception {
                    // Cleared first, even when the holder is cancelled, so a later
                    // gameCommunication call is not blocked.
                    gameCommunicationChannelOpen = false;
                    if (futureHolder.isCancelled()) {
                        onThrowable(new CancellationException());
                    } else {
                        // A successful poll shows the connection works, so the restore-attempt
                        // counter starts over from zero.
                        connectionRestoreCount = 0;
                        List<ChessGameEvent> events = new ArrayList<ChessGameEvent>();
                        // Entries are copied in order. The first entry that carries an error
                        // aborts the whole batch, so events before it in the same reply are not
                        // delivered. An empty reply delivers an empty list.
                        for (GameCommunicationResponse r : parsedResponse) {
                            if (r.error != null) {
                                fail(r.error);
                                return;
                            }
                            logger.info(String.format("Received '%s' event for player '%s' in game '%s'",
                                r.data.type, playerName, gameId));
                            // Only the entry's id and the type, pgn, timeIncrease and result
                            // fields of its data are carried into the event.
                            events.add(new ChessGameEvent(r.id, r.data.type, r.data.pgn,
                                r.data.timeIncrease, r.data.result));
                        }

                        continuation.onEventsReceived(events);
                    }
                }

                @Override
                public void onThrowable(Throwable t) {
                    // Cleared before the retry check, because otherwise the reissued
                    // gameCommunication call would return immediately on the open-channel guard.
                    gameCommunicationChannelOpen = false;
                    if (!timeoutReceived) {
                        if (isTimeout(t)) {
                            timeoutReceived = true;

                            try {
                                logger.debug("Reconnect after timeout in gameCommunication");
                                // The retry reuses the same lastReceived, so it asks again for
                                // exactly the events the timed-out poll asked for.
                                gameCommunication(playerName, gameId, lastReceived, continuation, futureHolder);
                            } catch (Exception e) {
                                logger.error(String.format("Error in gameCommunication '%s'", getExceptionDetails(t)));
                                continuation.onFailure(t);
                            }
                        } else {
                            logger.error(String.format("Error in gameCommunication %s", getExceptionDetails(t)));
                            continuation.onFailure(t);
                        }
                    }
                }

                private void fail(String message) {
                    gameCommunicationChannelOpen = false;
                    logger.error(String.format("Error in gameCommunication '%s'", message));
                    continuation.onFailure(message);
                }
        }));
    }

    /**
     * Tells the server this player is ready in the given game, using the short timeout and no
     * retry. An error-free reply must carry a gameId, otherwise InvalidServerResponseException is
     * thrown from onSuccess; when it does, onReady is called.
     */
    public void playerReady(final String playerName, final String gameId,
                            final PlayerReadyContinuation continuation,
                            final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;
        assert continuation != null;

        logger.info(String.format("Player ready for player '%s' in game '%s'", playerName, gameId));

        futureHolder.setFutures(client.makeServerCall(client.getShortTimeout(),
            TortaNixUrlManager.getInstance().getPlayerReadyUrl(playerName, locationId, gameId),
            PlayerReadyResponse.class,
                new CompletionHandler<PlayerReadyResponse>() {

                    @Override
                    public void onSuccess(PlayerReadyResponse jsonResponse) throws Exception {
                        if (futureHolder.isCancelled()) {
                            onThrowable(new CancellationException());
                        } else {
                            if (jsonResponse.error == null) {
                                if (jsonResponse.gameId == null) {
                                    logger.error(String.format("Empty game id in player ready response for " +
                                            "player '%s' in game '%s'", playerName, gameId));
                                    throw new InvalidServerResponseException("Invalid server response");
                                }

                                continuation.onReady();
                            } else {
                                fail(jsonResponse.error);
                            }
                        }
                    }

                    // There is no timeout handling here. Any throwable, including a
                    // CancellationException from a cancelled holder, is logged and reported.
                    @Override
                    public void onThrowable(Throwable t) {
                        logger.error(String.format("Error in playerReady %s", getExceptionDetails(t)));
                        continuation.onFailure(t);
                    }

                    private void fail(String message) {
                        logger.error(String.format("Error in playerReady '%s'", message));
                        continuation.onFailure(message);
                    }
            }));

    }

    /**
     * resign and the seven action methods after it differ only in their log line, the action name
     * and the TortaNixUrlManager URL they build. playerPerformAction does the request, the reply
     * check and the timeout retry for all of them.
     */
    public void resign(final String playerName, final String gameId,
                       final PlayerActionContinuation continuation,
                       final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;

        logger.info(String.format("Player '%s' resigned in game '%s'", playerName, gameId));

        playerPerformAction("resign",
            TortaNixUrlManager.getInstance().getResignUrl(playerName, locationId, gameId),
            continuation, futureHolder);
    }

    /**
     * Cancels the game through playerPerformAction; the player name, location and game id go into
     * the cancel URL.
     */
    public void cancel(final String playerName, final String gameId,
                       final PlayerActionContinuation continuation,
                       final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;

        logger.info(String.format("Player '%s' cancelled game '%s'", playerName, gameId));

        playerPerformAction("cancel",
            TortaNixUrlManager.getInstance().getCancelUrl(playerName, locationId, gameId),
            continuation, futureHolder);
    }

    /**
     * Accepts the opponent's draw offer through playerPerformAction. The name acceptDrawOffer
     * appears only in log lines.
     */
    public void acceptDrawOffer(final String playerName, final String gameId,
                                final PlayerActionContinuation continuation,
                                final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;

        logger.info(String.format("Player '%s' accepted draw offer in the game '%s'", playerName, gameId));

        playerPerformAction("acceptDrawOffer",
            TortaNixUrlManager.getInstance().getAcceptDrawOfferUrl(playerName, locationId, gameId),
            continuation, futureHolder);
    }

    /**
     * Rejects a draw offer through playerPerformAction, with the same reply check and retry as the
     * other actions.
     */
    public void rejectDrawOffer(final String playerName, final String gameId,
                                final PlayerActionContinuation continuation,
                                final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;

        logger.info(String.format("Player '%s' rejected draw offer in the game '%s'", playerName, gameId));

        playerPerformAction("rejectDrawOffer",
            TortaNixUrlManager.getInstance().getRejectDrawOfferUrl(playerName, locationId, gameId),
            continuation, futureHolder);
    }

    /**
     * Accepts an add-time offer through playerPerformAction, using the accept-add-time URL for
     * this player, location and game.
     */
    public void acceptAddTimeOffer(final String playerName, final String gameId,
                                   final PlayerActionContinuation continuation,
                                   final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;

        logger.info(String.format("Player '%s' accepted to add time in the game '%s'", playerName, gameId));

        playerPerformAction("acceptAddTime",
            TortaNixUrlManager.getInstance().getAcceptAddTimeOfferUrl(playerName, locationId, gameId),
            continuation, futureHolder);
    }

    /**
     * Rejects an add-time offer through playerPerformAction, using the reject-add-time URL.
     */
    public void rejectAddTimeOffer(final String playerName, final String gameId,
                                   final PlayerActionContinuation continuation,
                                   final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;

        logger.info(String.format("Player '%s' rejected to add time in the game '%s'", playerName, gameId));

        playerPerformAction("rejectAddTime",
            TortaNixUrlManager.getInstance().getRejectAddTimeOfferUrl(playerName, locationId, gameId),
            continuation, futureHolder);
    }

    /**
     * Sends this player's draw offer through playerPerformAction. Success means only that the
     * server replied with a gameId and no error.
     */
    public void offerDraw(final String playerName, final String gameId,
                          final PlayerActionContinuation continuation,
                          final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;

        logger.info(String.format("Player '%s' offered a draw in game '%s'", playerName, gameId));

        playerPerformAction("drawOffer",
            TortaNixUrlManager.getInstance().getDrawOfferUrl(playerName, locationId, gameId),
            continuation, futureHolder);
    }

    /**
     * Sends this player's offer to add time through playerPerformAction, under the log name
     * addTimeOffer.
     */
    public void offerAddTime(final String playerName, final String gameId,
                             final PlayerActionContinuation continuation,
                             final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;

        logger.info(String.format("Player '%s' offered to add time in game '%s'", playerName, gameId));

        playerPerformAction("addTimeOffer",
            TortaNixUrlManager.getInstance().getAddTimeOfferUrl(playerName, locationId, gameId),
            continuation, futureHolder);
    }

    /**
     * Sends one player action and calls onCompleted when the reply has no error and carries a
     * gameId. actionName is used only in log lines. A timeout reissues the same url with a fresh
     * handler, and server errors go to onFailure(String).
     */
    private void playerPerformAction(final String actionName, final String url,
                                     final PlayerActionContinuation continuation,
                                     final FutureHolder futureHolder) throws Exception {
        assert continuation != null;

        // getClientActions is passed in the position where the other calls pass a timeout, so
        // actions use their own time limit.
        futureHolder.setFutures(client.makeServerCall(client.getClientActions(),
            url, PlayerActionResponse.class,
            new CompletionHandler<PlayerActionResponse>() {

                private volatile boolean timeoutReceived = false;

                @Override
                public void onSuccess(PlayerActionResponse jsonResponse) throws Exception {
                    if (futureHolder.isCancelled()) {
                        onThrowable(new CancellationException());
                    } else {
                        if (jsonResponse.error == null) {
                            // A missing gameId on an error-free reply is treated as malformed and
                            // thrown out of onSuccess instead of being reported through the
                            // continuation.
                            if (jsonResponse.gameId == null) {
                                logger.error(String.format("Empty game id in player '%s' response", actionName));
                                throw new InvalidServerResponseException("Invalid server response");
                            }

                            continuation.onCompleted();
                        } else {
                            fail(jsonResponse.error);
                        }
                    }
                }

                @Override
                public void onThrowable(Throwable t) {
                    if (!timeoutReceived) {
                        if (isTimeout(t)) {
                            timeoutReceived = true;
                            try {
                                logger.info(String.format("Reconnect after timeout in '%s'", actionName));
                                // The reissued call gets the same url string, so the action is
                                // sent again exactly as built by the public method.
                                playerPerformAction(actionName, url, continuation, futureHolder);
                            } catch (Exception e) {
                                logger.error(String.format("Error in '%s': '%s'", actionName, getExceptionDetails(t)));
                                continuation.onFailure(t);
                            }
                        } else {
                            logger.error(String.format("Error in '%s': %s", actionName, getExceptionDetails(t)));
                            continuation.onFailure(t);
                        }
                    }
                }

                private void fail(String message) {
                    logger.error(String.format("Error in '%s': '%s'", actionName, message));
                    continuation.onFailure(message);
                }
        }));
    }

    /**
     * Shared by waitMove and waitFirstMove to interpret a move reply. The checks run in a fixed
     * order: timer lag wins over everything, then a server error, then a game end, and only after
     * that must a non-empty move be present. For example, a reply with timerlag true and an error
     * string goes to onTimerLag, not onFailure.
     */
    private void handleMoveResponse(String gameId, MakeMoveResponse jsonResponse,
                                    MakeMoveContinuation continuation) throws Exception {
        logger.info(String.format(
            "Received move response for game '%s': '%s'", gameId, jsonResponse));

        // timerlag is a nullable Boolean, so it is null-checked before unboxing; a missing field
        // counts as no lag.
        if (jsonResponse.timerlag != null && jsonResponse.timerlag == true) {

            logger.info(String.format("Timer lag has been detected in game '%s'", gameId));

            continuation.onTimerLag(jsonResponse.time);
        } else {
            if (jsonResponse.error == null) {
                // Either a result or an end reason is enough to report that the game ended. The
                // move, which may be null, is passed along with them.
                if (jsonResponse.gameResult != null || jsonResponse.gameEnd != null) {
                    continuation.onGameEnded(jsonResponse.move, jsonResponse.gameResult, jsonResponse.gameEnd);
                } else {
                    // A reply with no error and no game end must carry a move; a missing or empty
                    // one is thrown as InvalidServerResponseException.
                    if (jsonResponse.move == null || jsonResponse.move.length() == 0) {
                        throw new InvalidServerResponseException("Invalid server response");
                    }

                    continuation.onMove(jsonResponse.move, jsonResponse.time);
                }
            } else {
                // The error string goes straight to onFailure(String), without a log line of its
                // own.
                continuation.onFailure(jsonResponse.error);
            }
        }
    }

    /**
     * Sends this player's move with the client's clock value, using the short timeout. On an
     * error-free reply that does not end the game, it calls onMoveDelivered and resets the restore
     * counter. It then either delivers the opponent's move included in the reply or starts
     * waitMove polling with the same holder and continuation.
     */
    public void makeMove(final String playerName, final String gameId, final String move,
                         final long clientTime,
                         final MakeMoveContinuation continuation,
                         final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;
        assert move != null && move.length() > 0;
        assert continuation != null;

        logger.info(String.format("Making move '%s' in game '%s'", move, gameId));

        futureHolder.setFutures(client.makeServerCall(client.getShortTimeout(),
            TortaNixUrlManager.getInstance().getMakeMoveUrl(
                playerName, locationId, gameId, move, clientTime),
                MakeMoveResponse.class,
                new CompletionHandler<MakeMoveResponse>() {

                    private volatile boolean timeoutReceived = false;

                    @Override
                    public void onSuccess(MakeMoveResponse jsonResponse) throws Exception {
                        logger.info(String.format(
                            "Making move call completed for move '%s' in game '%s' with response: '%s",
                            move, gameId, jsonResponse));

                        if (futureHolder.isCancelled()) {
                            onThrowable(new CancellationException());
                        } else {
                            // Same precedence as handleMoveResponse: timer lag first, then a
                            // server error, then a game end.
                            if (jsonResponse.timerlag != null && jsonResponse.timerlag == true) {

                                logger.info(String.format("Timer lag has been detected in game '%s'", gameId));

                                continuation.onTimerLag(jsonResponse.time);
                            } else {
                                if (jsonResponse.error == null) {
                                    if (jsonResponse.gameResult != null || jsonResponse.gameEnd != null) {
                                        continuation.onGameEnded(jsonResponse.move, jsonResponse.gameResult, jsonResponse.gameEnd);
                                    } else {
                                        // onMoveDelivered always comes before the opponent's move,
                                        // whether that move arrives in this reply or later from
                                        // waitMove.
                                        continuation.onMoveDelivered();

                                        connectionRestoreCount = 0;

                                        // no opponent move in the response yet, so poll for it
                                        if (jsonResponse.move == null ||
                                            jsonResponse.move.length() == 0 ||
                                            jsonResponse.error != null || (jsonResponse.timerlag != null && jsonResponse.timerlag)) {
                                            waitMove(playerName, gameId, continuation, futureHolder);
                                        } else {
                                            // The holder is checked again just before the
                                            // opponent's move is delivered, since
                                            // continuation.onMoveDelivered ran in between and
                                            // could have cancelled it.
                                            if (futureHolder.isCancelled()) {
                                                onThrowable(new CancellationException());
                                            } else {
                                                continuation.onMove(jsonResponse.move, jsonResponse.time);
                                            }
                                        }
                                    }
                                } else {
                                    continuation.onFailure(jsonResponse.error);
                                }
                            }
                        }
                    }

                    @Override
                    public void onThrowable(Throwable t) {
                        if (!timeoutReceived) {
                            if (isTimeout(t)) {
                                timeoutReceived = true;

                                try {
                                    logger.debug("Reconnect after timeout in makeMove");
                                    // A timeout reissues the move with the same clientTime, so the
                                    // server receives the original client clock value again.
                                    makeMove(playerName, gameId, move, clientTime, continuation, futureHolder);
                                } catch (Exception e) {
                                    logger.error(String.format("Error in makeMove '%s'", getExceptionDetails(t)));
                                    continuation.onFailure(t);
                                }
                            } else {
                                logger.error(String.format("Exception in makeMove %s", getExceptionDetails(t)));
                                continuation.onFailure(t);
                            }
                        }
                    }

                    private void fail(String message) {
                        logger.error(String.format("Error in makeMove '%s'", message));
                        continuation.onFailure(message);
                    }
            }));
    }

    /**
     * Polls for the opponent's move using the short timeout and passes the reply to
     * handleMoveResponse. Each timeout reissues the poll, so waiting can continue across many
     * short requests until a move, game end, error, stop or cancellation arrives.
     */
    public void waitMove(final String playerName, final String gameId,
                         final MakeMoveContinuation continuation,
                         final FutureHolder futureHolder) throws Exception {

        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;
        assert continuation != null;

        // When stopped, it returns without calling the continuation, so the caller's wait simply
        // ends.
        if (stopped) {
            logger.info(String.format("Existing waitMove for opponent's move in game '%s'", gameId));
            return;
        }

        logger.info(String.format("Waiting for opponent's move in game '%s'", gameId));

        // Checked before the request is issued, so a holder cancelled before polling begins
        // produces onFailure instead of a new request.
        if (futureHolder.isCancelled()) {
            continuation.onFailure(new CancellationException());
            return;
        }

        futureHolder.setFutures(client.makeServerCall(client.getShortTimeout(),
            TortaNixUrlManager.getInstance().getWaitMoveUrl(
                playerName, locationId, gameId), MakeMoveResponse.class,
                new CompletionHandler<MakeMoveResponse>() {

                    private volatile boolean timeoutReceived = false;

                    @Override
                    public void onSuccess(MakeMoveResponse jsonResponse) throws Exception {
                        if (futureHolder.isCancelled()) {
                            onThrowable(new CancellationException());
                        } else {
                            // Reset before the reply is interpreted, so even a reply that reports
                            // an error or timer lag counts as the connection working.
                            connectionRestoreCount = 0;
                            handleMoveResponse(gameId, jsonResponse, continuation);
                        }
                    }

                    @Override
                    public void onThrowable(Throwable t) {
                        if (!timeoutReceived) {
                            if (isTimeout(t)) {
                                timeoutReceived = true;
                                try {
                                    logger.debug("Reconnect after timeout in waitMove");
                                    waitMove(playerName, gameId, continuation, futureHolder);
                                } catch (Exception e) {
                                    logger.error(String.format("Error in waitMove '%s'", getExceptionDetails(t)));
                                    continuation.onFailure(t);
                                }
                            } else {
                                logger.error(String.format("Error in waitMove %s", getExceptionDetails(t)));
                                continuation.onFailure(t);
                            }
                        }
                    }

                    private void fail(String message) {
                            logger.error(String.format("Error in waitMove '%s'", message));
                            continuation.onFailure(message);
                        }
            }));
    }

    /**
     * Works like waitMove but for the opening move, with its own URL. It does not check the
     * stopped flag or the holder before issuing, and its success path does not reset
     * connectionRestoreCount.
     */
    public void waitFirstMove(final String playerName, final String gameId,
                              final MakeMoveContinuation continuation,
                              final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;
        assert continuation != null;

        logger.info(String.format("Waiting for opponent's first move in game '%s'", gameId));

        futureHolder.setFutures(client.makeServerCall(client.getShortTimeout(),
            TortaNixUrlManager.getInstance().getWaitFirstMoveUrl(
                playerName, locationId, gameId), MakeMoveResponse.class,
                new CompletionHandler<MakeMoveResponse>() {

                    private volatile boolean timeoutReceived = false;

                    @Override
                    public void onSuccess(MakeMoveResponse jsonResponse) throws Exception {
                        if (futureHolder.isCancelled()) {
                            onThrowable(new CancellationException());
                        } else {
                            handleMoveResponse(gameId, jsonResponse, continuation);
                        }
                    }

                    @Override
                    public void onThrowable(Throwable t) {
                        if (!timeoutReceived) {
                            if (isTimeout(t)) {
                                timeoutReceived = true;
                                try {
                                    logger.debug("Reconnect after timeout in waitFirstMove");
                                    waitFirstMove(playerName, gameId, continuation, futureHolder);
                                } catch (Exception e) {
                                    logger.error(String.format("Error in waitFirstMove '%s'", getExceptionDetails(t)));
                                    continuation.onFailure(t);
                                }
                            } else {
                                logger.error(String.format("Error in waitFirstMove %s", getExceptionDetails(t)));
                                continuation.onFailure(t);
                            }
                        }
                    }

                    private void fail(String message) {
                            logger.error(String.format("Error in waitFirstMove '%s'", message));
                            continuation.onFailure(message);
                        }
            }));
    }

    /**
     * Measures a full round trip: delta is the local time at arrival minus the echoed send time,
     * unlike waitRestoreConnection, which halves it. Example: sent at 1000 and received at 1240
     * gives onPing(240). There is no retry, and any failure goes to onFailure.
     */
    public void ping(final PingContinuation continuation, final FutureHolder futureHolder) throws Exception {
        assert continuation != null;
        assert futureHolder != null;

        logger.info("Executing ping");

        // Milliseconds from the local clock. It is sent with the ping, echoed in the response's
        // clientTime, and subtracted from the time the response arrives.
        final long startTime = System.currentTimeMillis();

        futureHolder.setFutures(client.makeServerCall(client.getUltraShortTimeout(),
                TortaNixUrlManager.getInstance().getPingUrl(startTime),
                PingResponse.class,
                new CompletionHandler<PingResponse>() {

                    @Override
                    public void onSuccess(PingResponse jsonResponse) throws Exception {
                        long delta = System.currentTimeMillis() - jsonResponse.clientTime;

                        continuation.onPing(delta);
                    }

                    @Override
                    public void onThrowable(Throwable t) {
                        logger.error(String.format("Error in ping %s", getExceptionDetails(t)));
                        continuation.onFailure(t);
                    }
        }));
    }

    /**
     * Tries to confirm that the connection is back by pinging until the one-way latency is below
     * latencyTolerance, then fetches both clocks with getServerTime and reports them through
     * onRestored. timeout is a remaining budget in milliseconds that each reschedule reduces by
     * the elapsed time. startingCall true counts the call as a new sequence; the reschedules pass
     * false.
     */
    public void waitRestoreConnection(final String playerName, final String gameId,
                                      final long latencyTolerance,
                                      final long timeout,
                                      final boolean startingCall,
                                      final ConnectionRestoreContinuation continuation,
                                      final FutureHolder futureHolder) throws Exception {
        assert continuation != null;

        logger.info(String.format("Waiting for connection to be restored with timeout '%d'", timeout));

        // The stop check comes first, so a stopped server reports onStopped even when the retry
        // limit or the budget is already used up.
        if (stopped) {
            logger.info(String.format("Exiting waitRestoreConnection"));
            continuation.onStopped();
            return;
        }

        // Example: four earlier sequences with no successful poll or move between them leave the
        // count at 4. The next starting call raises it to 5 and fails without pinging.
        if (startingCall) {
            ++ connectionRestoreCount;
            if (connectionRestoreCount == MAX_RETRY) {
                logger.info("Connection failure due to max retries in waitRestoreConnection");
                continuation.onConnectionFailure();
                return;
            }
        }

        // A budget of zero or less means earlier attempts used up the time. A rescheduled call
        // whose two-second wait consumed the rest of the budget ends here.
        if (timeout <= 0) {
            logger.info("Connection failure due to timeout in waitRestoreConnection");
            continuation.onConnectionFailure();
            return;
        }

        // Cancellation is reported as onStopped here, not as a connection failure.
        if (futureHolder.isCancelled()) {
            continuation.onStopped();
            return;
        }

        // Sent in the ping URL and echoed back as clientTime. It also marks when this attempt
        // began, for the budget arithmetic in reschedule.
        final long startTime = System.currentTimeMillis();

        futureHolder.setFutures(client.makeServerCall(client.getUltraShortTimeout(),
            TortaNixUrlManager.getInstance().getPingUrl(startTime),
            PingResponse.class,
            new CompletionHandler<PingResponse>() {

                // Guards reschedule so that each attempt schedules at most one follow-up.
                private volatile boolean handled = false;

                @Override
                public void onSuccess(PingResponse jsonResponse) throws Exception {
                    // A cancelled holder ends the restore with onStopped even though the ping
                    // succeeded, and no follow-up is scheduled.
                    if (futureHolder.isCancelled()) {
                        continuation.onStopped();
                        return;
                    }

                    // half of the round trip approximates the one-way latency
                    long delta = System.currentTimeMillis() - jsonResponse.clientTime;
                    // Example: a round trip of 180 ms gives 90, which passes a latencyTolerance of
                    // 100, while 240 ms gives 120 and another attempt is scheduled.
                    delta /= 2;
                    if (delta < latencyTolerance) {
                        try {
                            // The same holder is reused, so cancelling it also covers the
                            // server-time request. Any failure there ends the restore with
                            // onConnectionFailure rather than another ping.
                            getServerTime(playerName, gameId, new GetServerTimeContinuation() {
                                @Override
                                public void onSuccess(long myTime, long opponentTime) {
                                    logger.info(String.format("Got time for game '%s': my '%d', opponent '%d'",
                                        gameId, myTime, opponentTime));

                                    continuation.onRestored(myTime, opponentTime);
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    logger.error(String.format(
                                        "Error in getServerTime in waitRestoreConnection %s", errorMessage));
                                    continuation.onConnectionFailure();
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    logger.error(String.format(
                                        "Error in getServerTime in waitRestoreConnection %s", getExceptionDetails(t)));
                                    continuation.onConnectionFailure();
                                }
                            }, futureHolder);
                        } catch (Exception e) {
                            logger.error(String.format(
                                "Exception in getServerTime in waitRestoreConnection %s", getExceptionDetails(e)));
                            continuation.onConnectionFailure();
                        }
                    } else {
                        reschedule();
                    }
                }

                @Override
                public void onThrowable(Throwable t) {
                    logger.error(String.format("Error in waitRestoreConnection %s", getExceptionDetails(t)));
                    // Any ping failure, timeout or not, leads to another attempt as long as budget
                    // remains.
                    reschedule();
                }

                private void reschedule() {
                    if (!handled) {
                        handled = true;
                        // Budget left after this attempt. Example: a timeout of 10000 and a ping
                        // that took 300 ms leave 9700, so a retry is scheduled.
                        long newTimeout = timeout;
                        newTimeout -= (System.currentTimeMillis() - startTime);
                        if (newTimeout <= 0) {
                            continuation.onConnectionFailure();
                        } else {
                            scheduler.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Recomputed when the task runs, so the two-second delay
                                        // is also charged. In the example, about 2300 ms have
                                        // passed by then, and the next call gets about 7700.
                                        long newTimeout = timeout;
                                        newTimeout -= (System.currentTimeMillis() - startTime);

                                        // startingCall is false, so the retry does not count as a
                                        // new sequence toward MAX_RETRY.
                                        waitRestoreConnection(playerName, gameId,
                                            latencyTolerance, newTimeout, false,
                                            continuation, futureHolder);

                                    } catch (Exception e) {
                                        logger.error(String.format(
                                            "Error in waitRestoreConnection '%s'", getExceptionDetails(e)));
                                        continuation.onConnectionFailure();
                                    }
                                }
                            }, 2, TimeUnit.SECONDS);
                        }
                    }
                }
        }));
    }

    /**
     * Downloads the game's PGN using the long timeout. No response type is given, and the reply
     * reaches onExported as a String. There is no cancellation check and no retry.
     */
    public void exportPgn(final String gameId,
                          final PgnExportContinuation continuation,
                          final FutureHolder futureHolder) throws Exception {
        assert gameId != null && gameId.length() > 0;
        assert continuation != null;

        logger.info(String.format("Export pgn for the game '%s'", gameId));

        futureHolder.setFutures(client.makeServerCall(client.getLongTimeout(),
            TortaNixUrlManager.getInstance().getExportPgnUrl(gameId),
            new CompletionHandler<String>() {
                @Override
                public void onSuccess(String response) throws Exception {
                    continuation.onExported(response);
                }

                @Override
                public void onThrowable(Throwable t) {
                    logger.error(String.format("Error in exportPgn %s", getExceptionDetails(t)));
                    continuation.onFailure(t);
                }

                private void fail(String message) {
                    logger.error(String.format("Error in exportPgn '%s'", message));
                    continuation.onFailure(message);
                }
        }));
    }

    /**
     * Fetches this player's and the opponent's server-side clocks for the game using the short
     * timeout and passes them to onSuccess; error strings go to onFailure(String). It has no
     * cancellation check or retry, and waitRestoreConnection uses it to finish a restore.
     */
    public void getServerTime(final String playerName, final String gameId,
                              final GetServerTimeContinuation continuation,
                              final FutureHolder futureHolder) throws Exception {
        assert playerName != null && playerName.length() > 0;
        assert locationId != null && locationId.length() > 0;
        assert gameId != null && gameId.length() > 0;
        assert continuation != null;

        logger.info(String.format("Getting server time in game '%s'", gameId));

        futureHolder.setFutures(client.makeServerCall(client.getShortTimeout(),
            TortaNixUrlManager.getInstance().getServerTimeUrl(playerName, locationId, gameId),
            GetServerTimeResponse.class,
            new CompletionHandler<GetServerTimeResponse>() {
                @Override
                public void onSuccess(GetServerTimeResponse jsonResponse) throws Exception {
                    if (jsonResponse.error == null) {
                        continuation.onSuccess(jsonResponse.myServerTime, jsonResponse.opponentServerTime);
                    } else {
                        fail(jsonResponse.error);
                    }
                }

                @Override
                public void onThrowable(Throwable t) {
                    logger.error(String.format("Error in getServerTime %s", getExceptionDetails(t)));
                    continuation.onFailure(t);
                }

                private void fail(String message) {
                    logger.error(String.format("Error in getServerTime '%s'", message));
                    continuation.onFailure(message);
                }
            }));
    }

    /**
     * Stops only the client and leaves the stopped flag untouched; that flag is what
     * gameCommunication, waitMove and waitRestoreConnection read.
     */
    public void stop() {
        client.stop();
    }
}
