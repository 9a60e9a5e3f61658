/*
 * Keeps a long-polling loop for one game's events. start() asks the server for events after
 * lastReceived, and the continuation passes each event to every registered callback, raises
 * lastReceived and sends the next poll with the same continuation and future holder. The loop ends
 * when stop() or cancel() cancels the holder, after which an arriving answer throws
 * CancellationException. It also ends while connectionRestoreInProgress is set, because answers
 * and failures are then dropped and no new poll is sent. A later start() resumes from the last id
 * seen.
 */
package tortanix.asyncclient;

import tortanix.asyncclient.continuation.GameCommunicationContinuation;
import tortanix.asyncclient.model.ChessGameCallbacks;
import tortanix.asyncclient.model.ChessGameData;
import tortanix.asyncclient.response.ChessGameEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChessGameCommunicationChannel {
	private static final Logger logger = LoggerFactory.getLogger(ChessGameCommunicationChannel.class);
	/**
	 * Each event reaches every listener in insertion order; adding the same object twice makes it
	 * run twice per event.
	 */
	private final List<ChessGameCallbacks> callbacks = new ArrayList<>();
	private final ChessGameData gameData;
	private final ChessServer server;
	/**
	 * Not final because start() replaces it once cancelled; all polls of one run share it, so one
	 * cancel ends the whole loop.
	 */
	private FutureHolder futureHolder = new FutureHolder();
	/**
	 * Highest event id handled so far, starting at the constructor value and sent with every poll.
	 */
	private long lastReceived;

	// To indicate that no callback calling should be done during restore
	private volatile boolean connectionRestoreInProgress = false;

	public boolean isConnectionRestoreInProgress() {
		return connectionRestoreInProgress;
	}

	public void setConnectionRestoreInProgress(boolean connectionRestoreInProgress) {
		this.connectionRestoreInProgress = connectionRestoreInProgress;
	}

	public ChessGameCommunicationChannel(@SuppressWarnings("hiding") final ChessGameData gameData,
			@SuppressWarnings("hiding") final ChessServer server,
			@SuppressWarnings("hiding") final ChessGameCallbacks callbacks,
			@SuppressWarnings("hiding") final long lastReceived) {
		super();
		assert gameData != null;
		assert server != null;
		assert callbacks != null;
		this.gameData = gameData;
		this.server = server;
		this.callbacks.add(callbacks);
		this.lastReceived = lastReceived;
	}

	public void addCallback(final ChessGameCallbacks callbacks) {
		this.callbacks.add(callbacks);
	}

	final private GameCommunicationContinuation continuation = new GameCommunicationContinuation() {
		@Override
		public void onEventsReceived(final List<ChessGameEvent> events) throws Exception {
			// During a restore the batch is ignored and no next poll is sent, so the loop stays
			// stopped until start() runs again.
			if (!connectionRestoreInProgress) {
				if (futureHolder.isCancelled())
					throw new CancellationException();
				else {
					// The else-if chain gives each event to at most one callback kind, the first
					// predicate that holds; an event matching none fires nothing but still raises
					// lastReceived.
					for (final ChessGameEvent event : events) {
						if (event.isAddTimeOffer()) {
							for (final ChessGameCallbacks c : callbacks) c.onAddTimeOfferReceived();
						} else if (event.isBlackAddTimeRejected()) {
							for (final ChessGameCallbacks c : callbacks) c.onBlackAddTimeRejected();
						} else if (event.isWhiteAddTimeRejected()) {
							for (final ChessGameCallbacks c : callbacks) c.onWhiteAddTimeRejected();
						} else if (event.isWhiteDrawOfferRejected()) {
							for (final ChessGameCallbacks c : callbacks) c.onWhiteDrawOfferRejected();
						} else if (event.isBlackDrawOfferRejected()) {
							for (final ChessGameCallbacks c : callbacks) c.onBlackDrawOfferRejected();
						} else if (event.isPgn()) {
							for (final ChessGameCallbacks c : callbacks) c.onPgn(event.pgn);
						} else if (event.isBlackWon()) {
							for (final ChessGameCallbacks c : callbacks) c.onBlackWon(event.result);
						} else if (event.isWhiteWon()) {
							for (final ChessGameCallbacks c : callbacks) c.onWhiteWon(event.result);
						} else if (event.isDraw()) {
							for (final ChessGameCallbacks c : callbacks) c.onDraw(event.result);
						} else if (event.isGameStarted()) {
							for (final ChessGameCallbacks c : callbacks) c.onStarted();
						} else if (event.isGameCancelled()) {
							for (final ChessGameCallbacks c : callbacks) c.onCancelled();
						} else if (event.isDrawOffer()) {
							for (final ChessGameCallbacks c : callbacks) c.onDrawOfferReceived();
						} else if (event.isTimeIncrease()) {
							for (final ChessGameCallbacks c : callbacks) c.onTimeIncrease(event.timeIncrease);
						}
						// Math.max keeps the id from going back: with lastReceived 7, a batch with
						// ids 8 then 6 leaves 8.
						lastReceived = Math.max(lastReceived, event.id);
					}

					// Polls under this side's player name, white's when meWhite is set, else
					// black's, and passes this same continuation again, which is what makes the
					// loop.
					server.gameCommunication(gameData.meWhite ? gameData.white.name : gameData.black.name,
							gameData.gameId, lastReceived, continuation, futureHolder);
				}
			}
		}

		@Override
		public void onFailure(final Throwable t) {
			// Failures are passed on but never trigger a new poll, so the loop ends here either
			// way.
			if (!connectionRestoreInProgress) {
				for (final ChessGameCallbacks c : callbacks) c.onFailure(t);
			}
		}

		@Override
		public void onFailure(final String errorMessage) {
			if (!connectionRestoreInProgress) {
				for (final ChessGameCallbacks c : callbacks) c.onFailure(errorMessage);
			}
		}
	};

	public void start() throws Exception {
		logger.info("Starting game communication channel");
		// A fresh holder after stop() or cancel(), so this start does not register with the
		// cancelled one, which stays in place until here for the poll answers still under way.
		if (futureHolder.isCancelled())
			futureHolder = new FutureHolder();
		server.gameCommunication(gameData.meWhite ? gameData.white.name : gameData.black.name, gameData.gameId,
				lastReceived, continuation, futureHolder);
	}

	/**
	 * Stops game communication and marks the server as stopped
	 */
	public void stop() {
		logger.info("Stopping game communication channel");
		assert futureHolder.getFutures() != null;
		// Cancel the current futures; the holder stays cancelled, so an answer already under way
		// ends the loop, until a later start() swaps in a fresh one.
		futureHolder.cancel();
		server.setStopped(true);
	}

	/**
	 * Cancels game communication
	 */
	public void cancel() {
		logger.info("Cancelling game communication channel");
		assert futureHolder.getFutures() != null;
		// Only the holder is cancelled; unlike stop(), the server's stopped flag is left as it is.
		futureHolder.cancel();
	}

	public long getLastReceived() {
		return lastReceived;
	}
}
