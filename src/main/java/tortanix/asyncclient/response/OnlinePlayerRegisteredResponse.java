/*
 * Registration reply that adds only a login location id to the base error and type fields.
 */
package tortanix.asyncclient.response;

public class OnlinePlayerRegisteredResponse extends BaseResponse {
    public String loginLocationId;
}
