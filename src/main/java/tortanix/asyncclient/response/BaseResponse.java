/*
 * Common fields of server replies, an error string and a type tag, which every response subclass
 * inherits.
 */
package tortanix.asyncclient.response;

public class BaseResponse {
    public String error;
    public String type;
}
