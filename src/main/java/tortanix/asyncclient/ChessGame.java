/*
 * Runs one client's side of an online chess game, turning the caller's actions into asynchronous
 * server requests and passing results to a ChessGameCallbacks. A new game goes through ping,
 * player registration and pairing (startUnregisteredPlayerGame), then playerReady, which opens a
 * ChessGameCommunicationChannel. After that, moves alternate between makeMove and waitMove or
 * waitFirstMove. A private GameState, changed under the object's monitor, records whether the
 * player is pending, active, waiting for the opponent's move, inactive or stopped. The object adds
 * itself as a channel callback, and its result handlers set the state to INACTIVE. serializeData
 * writes the game to bytes, the byte-array constructor rebuilds it, and start then reopens the
 * channel.
 */
package tortanix.asyncclient;

import tortanix.asyncclient.continuation.ConnectionRestoreContinuation;
import tortanix.asyncclient.continuation.GameStartedContinuation;
import tortanix.asyncclient.continuation.MakeMoveContinuation;
import tortanix.asyncclient.continuation.PgnExportContinuation;
import tortanix.asyncclient.continuation.PingContinuation;
import tortanix.asyncclient.continuation.PlayerActionContinuation;
import tortanix.asyncclient.continuation.PlayerReadyContinuation;
import tortanix.asyncclient.continuation.PlayerRegisteredContinuation;
import tortanix.asyncclient.exceptions.ServerConnectionFailureException;
import tortanix.asyncclient.model.ChessGameCallbacks;
import tortanix.asyncclient.model.ChessGameData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChessGame implements ChessGameCallbacks {

    private static final Logger logger = LoggerFactory.getLogger(ChessGame.class);

    /**
     * Null until start or playerReady creates it. waitRestoreConnection dereferences it without a
     * check, so it must not run before one of those.
     */
    private ChessGameCommunicationChannel communicationChannel;

    /**
     * ping, registration and pairing all receive this one holder, so cancelGameStart can cancel
     * whichever of them is in flight through it. It is null until startUnregisteredPlayerGame runs
     * and becomes null again after a cancel.
     */
    private FutureHolder gameStartHolder;

    /**
     * A new game starts PENDING; the restoring constructor replaces this with the saved value.
     * start ignores INACTIVE and STOPPED, and playerReady acts only on PENDING.
     */
    private GameState gameState = GameState.PENDING;

    /**
     * One shared continuation for the six draw and add-time requests. It ignores success and
     * forwards failures to the caller.
     */
    private final PlayerActionContinuationImpl playerActionContinuation = new PlayerActionContinuationImpl();
    /**
     * Every waitMove, waitFirstMove and makeMove request is given this holder.
     * waitRestoreConnection and stop cancel it and install a fresh one, so later requests are not
     * born cancelled.
     */
    private FutureHolder moveWaitHolder = new FutureHolder();
    /**
     * Replaced on each waitRestoreConnection call; stop cancels and replaces it.
     */
    private FutureHolder connectionRestoreHolder = new FutureHolder();
    private final String serverHost;
    private final ChessServer server;
    private final ChessGameCallbacks callbacks;
    private final String playerName;
    /**
     * The three flags are the time controls the player accepts and are sent as-is in the pairing
     * request. The constructor asserts at least one is true, but only when assertions are enabled.
     */
    private final boolean min1;
    private final boolean min15;
    private final boolean min5;
    /**
     * For a new game this stays null until the pairing continuation stores the server's data.
     * isWhite, the name getters and every game action dereference it, so they need pairing done or
     * a restored game.
     */
    private ChessGameData data;
    /**
     * Set only by the restoring constructor and passed to the channel that start creates;
     * playerReady passes 0 instead.
     */
    private long lastReceived;

    public ChessGame(String serverHost,
                     ChessGameCallbacks callbacks,
                     String playerName,
                     boolean min15, boolean min5, boolean min1) {
        assert callbacks!=null;
        assert playerName!=null;
        assert min1 || min15 || min5;
        this.serverHost = serverHost;
        server = new ChessServer();
        // The URL manager is a process-wide singleton, so every game in the process builds URLs
        // against the host configured most recently.
        TortaNixUrlManager.getInstance().configure(serverHost);
        this.callbacks = callbacks;
        this.playerName = playerName;
        this.min1 = min1;
        this.min15 = min15;
        this.min5 = min5;
    }

    /**
     * Rebuilds a game from serializeData output, reading values in exactly the order they were
     * written. The booleans and the long were written with writeObject, so they come back boxed
     * and the casts unbox them. A read or cast failure propagates; close failures in the finally
     * block are ignored. No channel is opened until start is called.
     */
    public ChessGame(byte[] data, ChessGameCallbacks callbacks) throws Exception {
        assert callbacks!=null;
        assert data!=null;
        this.server = new ChessServer();
        this.callbacks = callbacks;
        logger.info("Restoring chess game in asyncclient from serialized state");
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        ObjectInputStream ois = new ObjectInputStream(is);
        try {
            this.data = (ChessGameData) ois.readObject();
            String locationId = (String) ois.readObject();
            // The location id lives on the ChessServer, not on this object, so it has to be pushed
            // back into the new server instance.
            server.setLocationId(locationId);
            this.playerName = (String) ois.readObject();
            this.serverHost = (String) ois.readObject();
            TortaNixUrlManager.getInstance().configure(serverHost);
            this.min15 = (boolean) ois.readObject();
            this.min5 = (boolean) ois.readObject();
            this.min1 = (boolean) ois.readObject();
            this.gameState = (GameState) ois.readObject();
            this.lastReceived = (long) ois.readObject();
        } finally {
            try {
                ois.close();
            } catch (Exception e) {}
            try {
                is.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Resumes a restored game. Once the game is INACTIVE or STOPPED, or a channel already exists,
     * the call does nothing, so calling start repeatedly opens one channel at most.
     */
    public synchronized void start() throws Exception {
        if (gameState==GameState.INACTIVE || gameState==GameState.STOPPED) {
            return;
        }
        if (communicationChannel!=null) {
            return;
        }
        communicationChannel = new ChessGameCommunicationChannel(
                data, server, callbacks, lastReceived
        );
        communicationChannel.addCallback(this);
        communicationChannel.start();
        // A pending wait for the opponent's move is not part of the saved bytes, so it is issued
        // again here when the saved state shows the game was waiting.
        if (gameState == GameState.ACTIVE_WAITING_MOVE) {
            waitMove();
        }

    }

    /**
     * Writes the game in the order the restoring constructor reads it. Values go through
     * writeObject so that readObject plus a cast can recover them.
     */
    public synchronized byte[] serializeData() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(os);
        try {
            // Order must match the restoring constructor
            oos.writeObject(data);
            oos.writeObject(server.getLocationId());
            oos.writeObject(playerName);
            oos.writeObject(serverHost);
            oos.writeObject(min15);
            oos.writeObject(min5);
            oos.writeObject(min1);
            oos.writeObject(gameState);
            // With no channel yet, for example before playerReady, 0 is stored as lastReceived.
            if (communicationChannel!=null) {
                oos.writeObject(communicationChannel.getLastReceived());
            } else {
                oos.writeObject(0L);
            }
            return os.toByteArray();
        } finally {
            try {
                oos.close();
            } catch (Exception e) {}
            try {
                os.close();
            } catch (Exception e) {}
        }
    }

    /**
     * These four getters choose between data.white and data.black by isWhite, so they need data to
     * be set.
     */
    public String getMyName() {
        return isWhite() ? data.white.name : data.black.name;
    }

    public String getMyCountryCode() {
        return isWhite() ? data.white.countryCode: data.black.countryCode;
    }

    public String getOpponentName() {
        return isWhite() ? data.black.name : data.white.name;
    }

    public String getOpponentCountryCode() {
        return isWhite() ? data.black.countryCode : data.white.countryCode;
    }

    public ChessGameData getData() {
        return data;
    }

    /**
     * Cancels the local start chain first and clears the holder, so the next
     * startUnregisteredPlayerGame builds a new one. The server-side cancel then gets its own
     * holder, so it is not caught by the cancelled one.
     */
    public void cancelGameStart(PlayerActionContinuation continuation) throws Exception {
        assert continuation!=null;
        if (gameStartHolder!=null) {
            gameStartHolder.cancel();
            gameStartHolder = null;
        }
        FutureHolder holder = new FutureHolder();
        server.cancelGameStart(playerName, continuation, holder);
    }

    /**
     * Chains three requests: a ping, then on reply registration under locationId, then on success
     * startGame, which stores the paired data and runs pairingDoneRunnable. An existing holder is
     * reused, so two calls without a cancel in between share one holder. The same holder is
     * returned for the caller to track. The ping latency is not used.
     */
    public FutureHolder startUnregisteredPlayerGame(final String locationId,
                                             final Runnable pairingDoneRunnable) throws Exception {
        assert pairingDoneRunnable!=null;
        if (gameStartHolder==null) {
            gameStartHolder = new FutureHolder();
        }
        server.ping(
                new PingContinuation() {
                    @Override
                    public void onPing(long latency) {
                        try {
                            server.registerOnlinePlayer(
                                    playerName,
                                    locationId,
                                    new PlayerRegisteredContinuation() {
                                        @Override
                                        public void onSuccess() {
                                            try {
                                                startGame(pairingDoneRunnable);
                                            } catch (Exception e) {
                                                // An exception from startGame goes through this
                                                // continuation's onFailure(Throwable), so the caller
                                                // sees a ServerConnectionFailureException rather
                                                // than the original exception.
                                                onFailure(e);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Throwable t) {
                                            // The transport failure is replaced by a
                                            // ServerConnectionFailureException; the throwable
                                            // itself is not passed on.
                                            callbacks.onFailure(new ServerConnectionFailureException());
                                        }

                                        @Override
                                        public void onFailure(String errorMessage) {
                                            callbacks.onFailure(errorMessage);
                                        }
                                    },
                                    gameStartHolder
                            );
                        } catch (Exception e) {
                            callbacks.onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        callbacks.onFailure(errorMessage);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callbacks.onFailure(t);
                    }
                },
                gameStartHolder
        );
        return gameStartHolder;
    }

    /**
     * Asks the server to pair the player using the accepted time controls, sharing gameStartHolder
     * so cancelGameStart also reaches this request.
     */
    private void startGame(Runnable pairingDoneRunnable) throws Exception {
        assert pairingDoneRunnable!=null;
        server.startGame(
                playerName,
                min15, min5, min1,
                new GameStartedContinuation() {
                    @Override
                    public void onStarted(ChessGameData data) throws Exception {
                        // data is written under the lock because synchronized methods such as
                        // playerReady read it. The runnable then runs outside the lock, so it can
                        // call back into this object.
                        synchronized (ChessGame.this) {
                            ChessGame.this.data = data;
                        }
                        pairingDoneRunnable.run();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callbacks.onFailure(t);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        callbacks.onFailure(errorMessage);
                    }
                },
                gameStartHolder
        );
    }

    /**
     * Acts only while PENDING. Black leaves PENDING at once, but white stays PENDING until the
     * channel's onStarted callback, so a second call by white sends another ready request.
     */
    public synchronized void playerReady() throws Exception {
        if (gameState==GameState.PENDING) {
            FutureHolder holder = new FutureHolder();
            // The channel is created here when start has not already created one; a new game
            // starts it with lastReceived 0.
            if (communicationChannel==null) {
                communicationChannel = new ChessGameCommunicationChannel(
                        data, server, callbacks, 0
                );
                communicationChannel.addCallback(this);
                communicationChannel.start();
            }

            // Black is set to wait before the server confirms, because white moves first.
            if (!isWhite()) {
                gameState = GameState.ACTIVE_WAITING_MOVE;
            }

            server.playerReady(
                    playerName,
                    data.gameId,
                    new PlayerReadyContinuation() {
                        @Override
                        public void onReady() throws Exception {
                            if (!isWhite()) {
                                // This runs once the server confirms. waitFirstMove is
                                // synchronized, so it waits for the monitor if another call holds
                                // it.
                                waitFirstMove();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            callbacks.onFailure(errorMessage);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            callbacks.onFailure(t);
                        }
                    },
                    holder
                );
        }
    }

    /**
     * Each of the six draw and add-time actions sends its request with a new holder that this
     * class keeps no reference to. They are not synchronized and read data.gameId directly, so
     * data must be set.
     */
    public void offerDraw() throws Exception {
        FutureHolder holder = new FutureHolder();

        server.offerDraw(
                playerName,
                data.gameId,
                playerActionContinuation,
                holder
        );
    }

    public void acceptDrawOffer() throws Exception {
        FutureHolder holder = new FutureHolder();
        server.acceptDrawOffer(
                playerName,
                data.gameId,
                playerActionContinuation,
                holder
        );
    }

    public void rejectDrawOffer() throws Exception {
        FutureHolder holder = new FutureHolder();
        server.rejectDrawOffer(
                playerName,
                data.gameId,
                playerActionContinuation,
                holder
        );
    }

    public void offerAddTime() throws Exception {
        FutureHolder holder = new FutureHolder();
        server.offerAddTime(
                playerName,
                data.gameId,
                playerActionContinuation,
                holder
        );
    }

    public void acceptAddTimeOffer() throws Exception {
        FutureHolder holder = new FutureHolder();
        server.acceptAddTimeOffer(
                playerName,
                data.gameId,
                playerActionContinuation,
                holder
        );
    }

    public void rejectAddTimeOffer() throws Exception {
        FutureHolder holder = new FutureHolder();
        server.rejectAddTimeOffer(
                playerName,
                data.gameId,
                playerActionContinuation,
                holder
        );
    }

    /**
     * Returns the time value from the server's game data as-is.
     */
    public long getTime() {
        return data.time;
    }

    public boolean isWhite() {
        return data.meWhite;
    }

    /**
     * Success is ignored. The game state changes only when one of the result callbacks further
     * down runs.
     */
    public void resign() throws Exception {
        FutureHolder holder = new FutureHolder();
        server.resign(playerName, data.gameId, new PlayerActionContinuation() {
            @Override
            public void onCompleted() {}

            @Override
            public void onFailure(String errorMessage) {
                callbacks.onFailure(errorMessage);
            }

            @Override
            public void onFailure(Throwable t) {
                callbacks.onFailure(t);
            }
        }, holder);
    }

    /**
     * Same shape as resign: completion is ignored and failures go to the caller's callbacks.
     */
    public void cancelGame() throws Exception {
        FutureHolder holder = new FutureHolder();
        server.cancel(playerName, data.gameId, new PlayerActionContinuation() {
            @Override
            public void onCompleted() {}

            @Override
            public void onFailure(String errorMessage) {
                callbacks.onFailure(errorMessage);
            }

            @Override
            public void onFailure(Throwable t) {
                callbacks.onFailure(t);
            }
        }, holder);
    }


    /**
     * Sets the waiting state, then issues the server's first-move wait. The opponent's move
     * arrives through onMove with the game time.
     */
    private synchronized void waitFirstMove() throws Exception {
        gameState = GameState.ACTIVE_WAITING_MOVE;
        server.waitFirstMove(
                playerName,
                data.gameId,
                new MakeMoveContinuation() {
                    @Override
                    public void onMove(String move, long time) throws Exception {
                        // The state becomes ACTIVE before the caller's callback, which runs outside
                        // the lock and may answer with makeMove at once.
                        synchronized (ChessGame.this) {
                            gameState = GameState.ACTIVE;
                        }
                        callbacks.onMove(move, time);
                    }

                    // Left empty: unlike makeMove, this wait does not forward a delivery notice to
                    // the caller.
                    @Override
                    public void onMoveDelivered() throws Exception {

                    }

                    @Override
                    public void onTimerLag(long time) throws Exception {
                        callbacks.onTimerLag(time);
                    }

                    @Override
                    public void onGameEnded(String move, String gameResult, String gameEnd) throws Exception {
                        callbacks.onGameEnded(move, gameResult, gameEnd);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        callbacks.onFailure(errorMessage);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callbacks.onFailure(t);
                    }
                },
                moveWaitHolder
        );
    }

    /**
     * Suspends the channel and drops the pending move wait, then asks the server to wait up to
     * timeout for the link to recover. Both holders are replaced so the new requests are not
     * already cancelled.
     */
    public synchronized void waitRestoreConnection(long latencyTolerance,
                                      final long timeout,
                                      final ConnectionRestoreContinuation continuation) throws Exception {
        communicationChannel.setConnectionRestoreInProgress(true);
        communicationChannel.cancel();
        moveWaitHolder.cancel();
        moveWaitHolder = new FutureHolder();
        connectionRestoreHolder = new FutureHolder();
        server.waitRestoreConnection(
                playerName,
                data.gameId,
                latencyTolerance,
                timeout, true,
                new ConnectionRestoreContinuation() {
                    @Override
                    public void onRestored(long myTime, long opponentTime) {
                        synchronized (ChessGame.this) {
                            // On recovery the channel is restarted. A move wait is re-issued only
                            // when the game was waiting, because the previous wait was cancelled
                            // above. If restarting fails, the handler reports onConnectionFailure
                            // instead and returns before calling onRestored.
                            communicationChannel.setConnectionRestoreInProgress(false);
                            try {
                                communicationChannel.start();
                                if (gameState==GameState.ACTIVE_WAITING_MOVE) {
                                    waitMove();
                                }
                            } catch (Exception e) {
                                onConnectionFailure();
                                return;
                            }
                        }
                        continuation.onRestored(myTime, opponentTime);
                    }

                    @Override
                    public void onConnectionFailure() {
                        // onConnectionFailure and onStopped are not synchronized. They only clear
                        // the restore flag before passing the outcome on.
                        communicationChannel.setConnectionRestoreInProgress(false);
                        continuation.onConnectionFailure();
                    }

                    @Override
                    public void onStopped() {
                        communicationChannel.setConnectionRestoreInProgress(false);
                        continuation.onStopped();
                    }
                },
                connectionRestoreHolder
        );
    }

    /**
     * Makes the game terminal: STOPPED makes later start and playerReady calls no-ops. Each holder
     * is cancelled and then replaced, so the holder fields are never left null.
     */
    public synchronized void stop() throws Exception {
        server.stop();
        if (communicationChannel!=null) {
            communicationChannel.stop();
        }
        moveWaitHolder.cancel();
        moveWaitHolder = new FutureHolder();
        connectionRestoreHolder.cancel();
        connectionRestoreHolder = new FutureHolder();
        gameState = GameState.STOPPED;
    }

    /**
     * The caller's continuation receives the PGN result directly; this object does not keep it.
     */
    public void exportPgn(PgnExportContinuation continuation) throws Exception {
        FutureHolder holder = new FutureHolder();
        server.exportPgn(
                data.gameId,
                continuation,
                holder
        );
    }

    /**
     * Sets the waiting state before the request goes out, so a serializeData taken meanwhile
     * records that a wait is pending.
     */
    private synchronized void waitMove() throws Exception {
        gameState = GameState.ACTIVE_WAITING_MOVE;
        server.waitMove(
                playerName,
                data.gameId,
                new MakeMoveContinuation() {
                    @Override
                    public void onMove(String move, long time) throws Exception {
                        // As in waitFirstMove, the state becomes ACTIVE under the lock before the
                        // caller's callback runs outside it.
                        synchronized (ChessGame.this) {
                            gameState = GameState.ACTIVE;
                        }
                        callbacks.onMove(move, time);
                    }

                    @Override
                    public void onMoveDelivered() throws Exception {

                    }

                    @Override
                    public void onTimerLag(long time) throws Exception {
                        callbacks.onTimerLag(time);
                    }

                    @Override
                    public void onGameEnded(String move, String gameResult, String gameEnd) throws Exception {
                        callbacks.onGameEnded(move, gameResult, gameEnd);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        callbacks.onFailure(errorMessage);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callbacks.onFailure(t);
                    }
                },
                moveWaitHolder
        );
    }

    /**
     * The state becomes ACTIVE_WAITING_MOVE immediately because one request both sends this move
     * and returns the opponent's answer. It uses moveWaitHolder, so waitRestoreConnection and stop
     * cancel it as well.
     */
    public synchronized void makeMove(String move, long clientTime) throws Exception {
        gameState = GameState.ACTIVE_WAITING_MOVE;
        server.makeMove(
                playerName,
                data.gameId,
                move,
                clientTime,
                new MakeMoveContinuation() {
                    @Override
                    public void onMove(String move, long time) throws Exception {
                        synchronized (ChessGame.this) {
                            gameState = GameState.ACTIVE;
                        }
                        callbacks.onMove(move, time);
                    }

                    @Override
                    public void onMoveDelivered() throws Exception {
                        // Only makeMove forwards the delivery notice; both wait methods leave it
                        // empty.
                        callbacks.onMoveDelivered();
                    }

                    @Override
                    public void onTimerLag(long time) throws Exception {
                        callbacks.onTimerLag(time);
                    }

                    @Override
                    public void onGameEnded(String move, String gameResult, String gameEnd) throws Exception {
                        callbacks.onGameEnded(move, gameResult, gameEnd);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        callbacks.onFailure(errorMessage);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callbacks.onFailure(t);
                    }
                },
                moveWaitHolder
        );
    }

    /**
     * As a channel callback, only game-ending events change the state: onGameEnded,
     * onStartGameTimeout, onCancelled, onDraw, onWhiteWon and onBlackWon set INACTIVE. The other
     * handlers do nothing here, because the caller's callbacks object is given to the channel
     * separately.
     */
    @Override
    public synchronized void onGameEnded(String move, String gameResult, String gameEnd) {
        gameState = GameState.INACTIVE;
    }

    @Override
    public void onMove(String move, long time) {

    }

    @Override
    public void onTimerLag(long time) {

    }

    @Override
    public synchronized void onStartGameTimeout() {
        gameState = GameState.INACTIVE;
    }

    /**
     * Once the start is confirmed, white is set ACTIVE and must move; black is set to wait for the
     * opponent's move.
     */
    @Override
    public synchronized void onStarted() {
        if (data.meWhite) {
            gameState = GameState.ACTIVE;
        } else {
            gameState = GameState.ACTIVE_WAITING_MOVE;
        }
    }

    @Override
    public synchronized void onCancelled() {
        gameState = GameState.INACTIVE;
    }

    @Override
    public void onDrawOfferReceived() {

    }

    @Override
    public void onPgn(String pgn) {

    }

    @Override
    public void onBlackDrawOfferRejected() {

    }

    @Override
    public void onWhiteDrawOfferRejected() {

    }

    @Override
    public synchronized void onDraw(String result) {
        gameState = GameState.INACTIVE;
    }

    @Override
    public synchronized void onWhiteWon(String result) {
        gameState = GameState.INACTIVE;
    }

    @Override
    public synchronized void onBlackWon(String result) {
        gameState = GameState.INACTIVE;
    }


    @Override
    public void onAddTimeOfferReceived() {

    }

    @Override
    public void onBlackAddTimeRejected() {

    }

    @Override
    public void onWhiteAddTimeRejected() {

    }

    @Override
    public void onMoveDelivered() {

    }

    @Override
    public void onFailure(String errorMessage) {

    }

    @Override
    public void onFailure(Throwable t) {

    }

    @Override
    public void onTimeIncrease(long time) {

    }

    /**
     * A non-static inner class, so it reaches the outer game's callbacks field.
     */
    class PlayerActionContinuationImpl implements PlayerActionContinuation {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onFailure(String errorMessage) {
            callbacks.onFailure(errorMessage);
        }

        @Override
        public void onFailure(Throwable t) {
            callbacks.onFailure(t);
        }
    }

    /**
     * The state is written by serializeData. Java serializes enum constants by name, so renaming
     * or removing a constant makes older saved bytes fail to restore.
     */
    private enum GameState {

        INACTIVE,
        PENDING,
        ACTIVE,
        ACTIVE_WAITING_MOVE,
        STOPPED

    }
}
