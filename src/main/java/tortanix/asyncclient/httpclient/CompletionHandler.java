/*
 * Receives one HTTP call's outcome: the result on success, or the failure.
 */
package tortanix.asyncclient.httpclient;

public interface CompletionHandler<T> {
	void onSuccess(T result) throws Exception;

	void onThrowable(Throwable t);

}
