/*
 * Immutable event from a game's event stream, with the same fields as
 * GameCommunicationResponse.Event plus an id. Each is* predicate compares type with a distinct
 * literal, so for a given type at most one predicate is true, and for an unrecognised type none
 * is.
 */
package tortanix.asyncclient.response;

public class ChessGameEvent {

    public final long id;

    public final String type;

    public final String pgn;

    public final long timeIncrease;

    public final String result;

    public ChessGameEvent(long id, String type, String pgn, long timeIncrease, String result) {
        this.id = id;
        this.type = type;
        this.pgn = pgn;
        this.timeIncrease = timeIncrease;
        this.result = result;
    }

    /**
     * Each predicate calls type.equals, so a null type throws NullPointerException. The
     * comparisons are case-sensitive.
     */
    public boolean isGameStarted() {
        return type.equals("gameStarted");
    }

    public boolean isDrawOffer() {
        return type.equals("drawOffer");
    }

    public boolean isPgn() {
        return type.equals("pgn");
    }

    public boolean isBlackDrawOfferRejected() {
        return type.equals("blackDrawOfferRejected");
    }

    public boolean isWhiteDrawOfferRejected() {
        return type.equals("whiteDrawOfferRejected");
    }

    public boolean isDraw() {
        return type.equals("draw");
    }

    public boolean isWhiteWon() {
        return type.equals("whiteWon");
    }

    public boolean isBlackWon() {
        return type.equals("blackWon");
    }

    public boolean isGameCancelled() {
        return type.equals("gameCancelled");
    }

    public boolean isAddTimeOffer() {
        return type.equals("addTimeOffer");
    }

    public boolean isBlackAddTimeRejected() {
        return type.equals("blackAddTimeRejected");
    }

    public boolean isWhiteAddTimeRejected() {
        return type.equals("whiteAddTimeRejected");
    }

    public boolean isTimeIncrease() {
        return type.equals("timeIncrease");
    }

}
