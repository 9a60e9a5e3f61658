/*
 * Ping reply that adds a single clientTime value to the base error and type fields.
 */
package tortanix.asyncclient.response;

public class PingResponse extends BaseResponse {
    public long clientTime;
}
