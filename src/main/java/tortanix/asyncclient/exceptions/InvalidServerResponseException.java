/*
 * Checked exception carrying a message about an invalid server response.
 */
package tortanix.asyncclient.exceptions;

public class InvalidServerResponseException extends Exception {
	public InvalidServerResponseException(final String message) {
		super(message);
	}
}
