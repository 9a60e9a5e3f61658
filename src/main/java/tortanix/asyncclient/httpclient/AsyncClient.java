/*
 * Defines the HTTP client contract: four opaque client handles chosen by timeout profile, three
 * GET overloads returning cancellable futures, and Gson-based parsing of body text into a class or
 * a generic Type.
 */
package tortanix.asyncclient.httpclient;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsyncClient {
	protected static final Logger logger = LoggerFactory.getLogger(AsyncClient.class);

	protected <T> T parseJsonResponse(final String response, final Class<T> clazz) throws Exception {
		assert response != null;
		assert clazz != null;
		// A new Gson per call; malformed JSON surfaces to the caller as Gson's exception.
		final Gson gson = new Gson();
		return gson.fromJson(response, clazz);
	}

	protected <T> T parseJsonResponse(final String response, final Type type) throws Exception {
		assert response != null;
		assert type != null;
		final Gson gson = new Gson();
		return gson.fromJson(response, type);
	}

	/**
	 * Returns an opaque handle that the makeServerCall overloads take back as clientOpaque.
	 */
	public abstract Object getClientActions();

	public abstract Object getLongTimeout();

	public abstract Object getShortTimeout();

	public abstract Object getUltraShortTimeout();

	public abstract List<Future<?>> makeServerCall(Object clientOpaque, String url, CompletionHandler<String> handler);

	public abstract <T> List<Future<?>> makeServerCall(Object clientOpaque, String url, Class<T> clazz,
			CompletionHandler<T> handler);

	public abstract <T> List<Future<?>> makeServerCall(Object clientOpaque, String url, Type type,
			CompletionHandler<T> handler);

	public abstract void stop();
}
