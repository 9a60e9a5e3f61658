/*
 * Event reply carrying an event id and a nested Event whose fields match those of ChessGameEvent.
 */
package tortanix.asyncclient.response;

public class GameCommunicationResponse extends BaseResponse {

    public long id;

    public Event data;

    public static class Event {
        public String type;
        public String pgn;
        public long timeIncrease;
        public String result;
    }
}
