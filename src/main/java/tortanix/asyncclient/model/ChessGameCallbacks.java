/*
 * Callbacks through which a game session reports events: moves and their delivery, clock increases
 * and timer lag, draw and add-time offers and their rejections by either colour, results, PGN,
 * cancellation, start timeout, and failures given either as a Throwable or as a message.
 */
package tortanix.asyncclient.model;

public interface ChessGameCallbacks {

    void onMoveDelivered();

    void onStarted();

    void onMove(String move, long opponentTime);

    void onTimeIncrease(long timeInMillis);

    void onTimerLag(long ping);

    void onFailure(Throwable e);

    void onFailure(String errorMessage);

    void onGameEnded(String move, String gameResult, String gameEnd);

    void onPgn(String pgn);

    void onDrawOfferReceived();

    void onCancelled();

    void onAddTimeOfferReceived();

    void onDraw(String result);

    void onWhiteWon(String result);

    void onBlackWon(String result);

    void onWhiteAddTimeRejected();

    void onBlackAddTimeRejected();

    void onWhiteDrawOfferRejected();

    void onBlackDrawOfferRejected();

    void onStartGameTimeout();

}
