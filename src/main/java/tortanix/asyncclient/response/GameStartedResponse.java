/*
 * Reply announcing a started game, with both players' names and country codes, a login location
 * id, a time value, the game id and the colour flag.
 */
package tortanix.asyncclient.response;

public class GameStartedResponse extends BaseResponse {

    public String white, whiteCountryCode, black, blackCountryCode, loginLocationId;

    public long time;

    public String gameId;

    public boolean playWhite;

    private boolean isEmpty(String msg) {
        return msg == null || msg.trim().length() == 0;
    }

    /**
     * Valid only when all six strings are non-null and non-blank. time and playWhite are not
     * checked, so a time of 0 still passes.
     */
    public boolean isValid() {
        return !isEmpty(white) &&
                !isEmpty(black) &&
                !isEmpty(whiteCountryCode) &&
                !isEmpty(blackCountryCode) &&
                !isEmpty(gameId) &&
                !isEmpty(loginLocationId);
    }

}
