/*
 * Reply to a move, carrying the game, the move, a time value, a lag flag and any result and
 * ending.
 */
package tortanix.asyncclient.response;

public class MakeMoveResponse extends BaseResponse {

    public String game;

    /**
     * timerlag is a boxed Boolean, so it stays null when absent, and unboxing it would then throw.
     */
    public Boolean timerlag;

    public String move;

    public long time;

    public String gameResult;

    public String gameEnd;

    @Override
    public String toString() {
        return "MakeMoveResponse{game='" + game + "', timerlag=" + timerlag + ", move='" + move + "', time=" + time + ", gameResult='" + gameResult + "', gameEnd='" + gameEnd + "'}";
    }

}
