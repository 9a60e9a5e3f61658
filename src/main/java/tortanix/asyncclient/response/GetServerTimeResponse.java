/*
 * Reply carrying two server clock values, one for the opponent and one for this player.
 */
package tortanix.asyncclient.response;

public class GetServerTimeResponse extends BaseResponse {

    public long opponentServerTime, myServerTime;

}
