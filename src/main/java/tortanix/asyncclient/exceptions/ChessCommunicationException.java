package tortanix.asyncclient.exceptions;

/**
 * Checked exception for an answer that cannot be read, such as an empty or non-JSON body.
 */
public class ChessCommunicationException extends Exception {
	public ChessCommunicationException(final String message) {
		super(message);
	}
}
