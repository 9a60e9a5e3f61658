/*
 * Player-ready reply that adds a game id to the base error and type fields.
 */
package tortanix.asyncclient.response;

public class PlayerReadyResponse extends BaseResponse {
    public String gameId;
}
