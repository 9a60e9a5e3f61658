/*
 * Unchecked exception, constructible only without a message or cause.
 */
package tortanix.asyncclient.exceptions;

public class ServerConnectionFailureException extends RuntimeException {

}
