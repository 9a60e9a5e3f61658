package tortanix.asyncclient.model;

/**
 * Game events delivered to the UI. onFailure is overloaded for either a Throwable or a plain
 * message string.
 */
public interface ChessGameCallbacks {

    void onMoveDelivered();

    void onStarted();

    void onMove(String move, long timeStamp);

    void onTimeIncrease(long timeInMillis);

    void onTimerLag(long ping);

    void onFailure(Throwable e);

    void onFailure(String e);

    void onGameEnded(String gameId, String result, String history);

    void onPgn(String pgn);

    void onDrawOfferReceived();

    void onCancelled();

    void onAddTimeOfferReceived();

    void onDraw(String gameId);

    void onWhiteWon(String gameId);

    void onBlackWon(String gameId);

    void onWhiteAddTimeRejected();

    void onBlackAddTimeRejected();

    void onWhiteDrawOfferRejected();

    void onBlackDrawOfferRejected();

    void onStartGameTimeout();

}
