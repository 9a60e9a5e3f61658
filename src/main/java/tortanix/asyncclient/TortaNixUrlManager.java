/*
 * Builds the plain-http request URLs for the chess server's guest-player-manager and
 * game-controller endpoints. One process-wide instance holds the host, which ChessGame sets
 * through configure, so all callers share the host configured most recently. Each builder asserts
 * that a host is set, URL-encodes its string arguments and formats them into a fixed path and
 * query. Numbers and booleans are inserted without encoding. The object keeps no other state, so
 * building a URL has no side effects.
 */
package tortanix.asyncclient;

import java.net.URLEncoder;

class TortaNixUrlManager {

    /**
     * Null until configure runs. The asserts check this only when assertions are enabled;
     * otherwise String.format writes the literal text "null" as the host.
     */
    private String host;

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final TortaNixUrlManager instance = new TortaNixUrlManager();

    public static TortaNixUrlManager getInstance() {
        return instance;
    }

    /**
     * Replaces the host for every later URL, including URLs for games created earlier in the same
     * process.
     */
    public void configure(String host) {
        assert host!=null;
        this.host = host;
    }

    /**
     * Uses form encoding in UTF-8, so spaces become '+' and reserved characters are
     * percent-escaped; for example "a b&c" becomes "a+b%26c". A null argument throws a
     * NullPointerException.
     */
    private String encode(String argument) throws Exception {
        return URLEncoder.encode(argument, "UTF-8");
    }

    /**
     * The second argument is sent under the query name browserId.
     */
    public String getRegisterOnlinePlayerUrl(String playerName, String browserId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/guestplayermanager/unregisteredPlayerOnline?name=%s&browserId=%s",
                host,
                encode(playerName),
                encode(browserId)
        );
    }

    /**
     * %b writes the flags as words, e.g. "&play15m=true&play5m=false&play1m=false".
     */
    public String getStartGameUrl(String playerName, String locationId, boolean min15, boolean min5, boolean min1) throws Exception {
        // Both the player name and the location id are encoded; only the flags pass through %b.
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/startunregisteredplayergame?playerName=%s&locationId=%s&play15m=%b&play5m=%b&play1m=%b",
                host,
                encode(playerName),
                encode(locationId),
                min15, min5, min1
        );
    }

    /**
     * Takes the same name and location id as the start request it cancels.
     */
    public String getCancelStartGameUrl(String playerName, String locationId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/unregisteredPlayerGameRequestCancel?playerName=%s&locationId=%s",
                host,
                encode(playerName),
                encode(locationId)
        );
    }

    /**
     * The builders from here through the add-time offers share one layout: player name, location
     * id and game id, each encoded, in that query order.
     */
    public String getPlayerReadyUrl(String playerName, String locationId, String gameId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/playerready?playerName=%s&locationId=%s&gameId=%s",
                host,
                encode(playerName),
                encode(locationId),
                encode(gameId)
        );
    }

    public String getResignUrl(String playerName, String locationId, String gameId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/resign?playerName=%s&locationId=%s&gameId=%s",
                host,
                encode(playerName),
                encode(locationId),
                encode(gameId)
        );
    }

    public String getCancelUrl(String playerName, String locationId, String gameId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/cancelGame?playerName=%s&locationId=%s&gameId=%s",
                host,
                encode(playerName),
                encode(locationId),
                encode(gameId)
        );
    }

    public String getDrawOfferUrl(String playerName, String locationId, String gameId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/playerOffersDraw?playerName=%s&locationId=%s&gameId=%s",
                host,
                encode(playerName),
                encode(locationId),
                encode(gameId)
        );
    }

    public String getAcceptDrawOfferUrl(String playerName, String locationId, String gameId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/acceptDraw?playerName=%s&locationId=%s&gameId=%s",
                host,
                encode(playerName),
                encode(locationId),
                encode(gameId)
        );
    }

    public String getRejectDrawOfferUrl(String playerName, String locationId, String gameId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/rejectDraw?playerName=%s&locationId=%s&gameId=%s",
                host,
                encode(playerName),
                encode(locationId),
                encode(gameId)
        );
    }

    public String getRejectAddTimeOfferUrl(String playerName, String locationId, String gameId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/playerRejectsAddTime?playerName=%s&locationId=%s&gameId=%s",
                host,
                encode(playerName),
                encode(locationId),
                encode(gameId)
        );
    }

    public String getAcceptAddTimeOfferUrl(String playerName, String locationId, String gameId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/playerAcceptsAddTime?playerName=%s&locationId=%s&gameId=%s",
                host,
                encode(playerName),
                encode(locationId),
                encode(gameId)
        );
    }

    public String getAddTimeOfferUrl(String playerName, String locationId, String gameId) throws Exception  {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/playerOffersAddTime?playerName=%s&locationId=%s&gameId=%s",
                host,
                encode(playerName),
                encode(locationId),
                encode(gameId)
        );
    }

    /**
     * lastReceived goes through %s, which formats the long in decimal; for example 0 gives
     * "lastReceived=0". Here gameId comes before locationId in the query.
     */
    public String getGameCommunicationUrl(String playerName, String locationId,
                                          String gameId, long lastReceived) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/gamecommunication?playerName=%s&gameId=%s&locationId=%s&lastReceived=%s",
                host,
                encode(playerName),
                encode(gameId),
                encode(locationId),
                lastReceived
        );
    }


    /**
     * clientTime is formatted with %d and the move is encoded last; for example a move "e2e4"
     * passes through unchanged.
     */
    public String getMakeMoveUrl(String playerName, String locationId, String gameId, String move, long clientTime) throws Exception  {
        assert host!=null;
        return String.format(
            "http://%s/gamecontroller/makeMoveNoWait?playerName=%s&gameId=%s&locationId=%s&clientTime=%d&move=%s",
            host,
            encode(playerName),
            encode(gameId),
            encode(locationId),
            clientTime,
            encode(move)
        );
    }

    public String getWaitFirstMoveUrl(String playerName, String locationId, String gameId) throws Exception  {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/waitfirstmove?playerName=%s&gameId=%s&locationId=%s",
                host,
                encode(playerName),
                encode(gameId),
                encode(locationId)
        );
    }

    /**
     * Carries only the client time; no player or game identifiers are sent.
     */
    public String getPingUrl(long clientTime) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/ping?clientTime=%d",
                host,
                clientTime
        );
    }

    /**
     * Same parameters as the first-move wait, sent to the waitmove endpoint.
     */
    public String getWaitMoveUrl(String playerName, String locationId, String gameId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/waitmove?playerName=%s&gameId=%s&locationId=%s",
                host,
                encode(playerName),
                encode(gameId),
                encode(locationId)
        );
    }

    /**
     * Needs only the game id, so the export does not depend on player or location.
     */
    public String getExportPgnUrl(String gameId)  throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/exportPgn?gameId=%s",
                host,
                encode(gameId)
        );
    }


    /**
     * Same parameter layout as the move waits, sent to the getServerTime endpoint.
     */
    public String getServerTimeUrl(String playerName, String locationId, String gameId) throws Exception {
        assert host!=null;
        return String.format(
                "http://%s/gamecontroller/getServerTime?playerName=%s&gameId=%s&locationId=%s",
                host,
                encode(playerName),
                encode(gameId),
                encode(locationId)
        );
    }

}
