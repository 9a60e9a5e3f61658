/*
 * Implements the HTTP layer with Apache-backed async clients. Each makeServerCall hands a GET to a
 * shared pool of five threads; the pool thread starts the request on the chosen client and routes
 * the outcome to the CompletionHandler as raw body text or as JSON parsed into the requested type.
 * Callers pick one of four clients by timeout profile through the getters and pass it back as the
 * opaque client argument. Each call returns a synchronized list of futures, so a caller can cancel
 * both the pooled task and the HTTP request.
 */
package tortanix.asyncclient.httpclient;

import tortanix.asyncclient.exceptions.ChessCommunicationException;

import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;
import com.ning.http.client.providers.apache.ApacheAsyncHttpProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ApacheAsyncClient extends AsyncClient {

	/**
	 * Static, so all instances share these five threads; a sixth concurrent call waits in the
	 * queue until a thread is free.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * Connection and request each time out after 8 seconds.
	 */
	private final AsyncHttpClient asyncHttpClientShortTimeout = new AsyncHttpClient(new ApacheAsyncHttpProvider(
			new AsyncHttpClientConfig.Builder().setConnectionTimeoutInMs(8 * 1000).setRequestTimeoutInMs(8 * 1000)
					.build()));

	private final AsyncHttpClient asyncHttpClientActions = new AsyncHttpClient(new ApacheAsyncHttpProvider(
			new AsyncHttpClientConfig.Builder().setConnectionTimeoutInMs(6 * 1000).setRequestTimeoutInMs(6 * 1000)
					.build()));

	/**
	 * Same 6-second limits as the actions client, but a separate instance.
	 */
	private final AsyncHttpClient asyncHttpClientUltraShortTimeout = new AsyncHttpClient(new ApacheAsyncHttpProvider(
			new AsyncHttpClientConfig.Builder().setConnectionTimeoutInMs(6 * 1000).setRequestTimeoutInMs(6 * 1000)
					.build()));

	/**
	 * Idle connection, request and connection all allow 120 seconds, for requests that may stay
	 * open up to two minutes.
	 */
	private final AsyncHttpClient asyncHttpClientLongTimeout = new AsyncHttpClient(new ApacheAsyncHttpProvider(
			new AsyncHttpClientConfig.Builder().setIdleConnectionTimeoutInMs(120 * 1000)
					.setRequestTimeoutInMs(120 * 1000).setConnectionTimeoutInMs(120 * 1000).build()));

	@Override
	public Object getShortTimeout() {
		return asyncHttpClientShortTimeout;
	}

	@Override
	public Object getUltraShortTimeout() {
		return asyncHttpClientUltraShortTimeout;
	}

	@Override
	public Object getClientActions() {
		return asyncHttpClientActions;
	}

	@Override
	public Object getLongTimeout() {
		return asyncHttpClientLongTimeout;
	}

	@Override
	public void stop() {
	}

	@Override
	public <T> List<Future<?>> makeServerCall(final Object clientOpaque, final String url, final Type type,
			final CompletionHandler<T> handler) {
		assert clientOpaque != null;
		assert url != null;
		assert type != null;
		assert handler != null;
		// Synchronized because the caller thread adds the task future while a pool thread adds the
		// HTTP future; when returned, the list may hold only the task, and the order of the two
		// entries depends on timing.
		final List<Future<?>> futures = Collections.synchronizedList(new ArrayList<Future<?>>());
		final Future<?> task = executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The cast needs clientOpaque to be one of the getters' results; any other
					// object throws ClassCastException here, which the catch below hands to the
					// handler.
					final ListenableFuture<Response> call = ((AsyncHttpClient) clientOpaque).prepareGet(url).execute(
							new AsyncCompletionHandler<Response>() {
								@Override
								public Response onCompleted(final Response response) throws Exception {
									// A wrong content type, an empty body or a parse error throws
									// before onSuccess, so the handler gets no success call.
									final T result = parseJsonResponse(response, type);
									handler.onSuccess(result);
									return response;
								}

								@Override
								public void onThrowable(final Throwable t) {
									handler.onThrowable(t);
								}
							});
					futures.add(call);
				} catch (final Exception e) {
					// Failures while preparing or starting the request reach the handler the same
					// way as request errors.
					handler.onThrowable(e);
				}
			}
		});
		futures.add(task);
		return futures;
	}

	@Override
	public List<Future<?>> makeServerCall(final Object clientOpaque, final String url,
			final CompletionHandler<String> handler) {
		assert clientOpaque != null;
		assert url != null;
		assert handler != null;
		final List<Future<?>> futures = Collections.synchronizedList(new ArrayList<Future<?>>());
		final Future<?> task = executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final ListenableFuture<Response> call = ((AsyncHttpClient) clientOpaque).prepareGet(url).execute(
							new AsyncCompletionHandler<Response>() {
								@Override
								public Response onCompleted(final Response response) throws Exception {
									// No content-type check here: any body, JSON or not, is passed
									// on as text.
									handler.onSuccess(response.getResponseBody());
									return response;
								}

								@Override
								public void onThrowable(final Throwable t) {
									handler.onThrowable(t);
								}
							});
					futures.add(call);
				} catch (final Exception e) {
					handler.onThrowable(e);
				}
			}
		});
		futures.add(task);
		return futures;
	}

	@Override
	public <T> List<Future<?>> makeServerCall(final Object clientOpaque, final String url, final Class<T> clazz,
			final CompletionHandler<T> handler) {
		assert clientOpaque != null;
		assert url != null;
		assert clazz != null;
		assert handler != null;
		final List<Future<?>> futures = Collections.synchronizedList(new ArrayList<Future<?>>());
		final Future<?> task = executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final ListenableFuture<Response> call = ((AsyncHttpClient) clientOpaque).prepareGet(url).execute(
							new AsyncCompletionHandler<Response>() {
								@Override
								public Response onCompleted(final Response response) throws Exception {
									handler.onSuccess(parseJsonResponse(response, clazz));
									return response;
								}

								@Override
								public void onThrowable(final Throwable t) {
									handler.onThrowable(t);
								}
							});
					futures.add(call);
				} catch (final Exception e) {
					handler.onThrowable(e);
				}
			}
		});
		futures.add(task);
		return futures;
	}

	protected <T> T parseJsonResponse(final Response response, final Class<T> clazz) throws Exception {
		assert response != null;
		assert clazz != null;
		// Accepts any content type starting with application/json, so "application/json;
		// charset=utf-8" passes while "text/html" throws.
		if (!response.getContentType().startsWith("application/json")) {
			logger.error(String.format("Invalid content type for body '%s': '%s'", response.getContentType(),
					response.getResponseBody()));
			throw new ChessCommunicationException("Server error");
		}
		// Decoded as UTF-8 whatever the declared charset; an empty body is rejected before Gson
		// sees it.
		final String body = response.getResponseBody("utf-8");
		if (body.isEmpty()) {
			logger.error("Got empty response from the server");
			throw new ChessCommunicationException("Server error");
		}
		return parseJsonResponse(body, clazz);
	}

	/**
	 * Same checks as the Class overload, for generic targets such as a List of some element type
	 * given as a Type.
	 */
	protected <T> T parseJsonResponse(final Response response, final Type type) throws Exception {
		assert response != null;
		assert type != null;
		if (!response.getContentType().startsWith("application/json")) {
			logger.error(String.format("Invalid content type for body '%s': '%s'", response.getContentType(),
					response.getResponseBody()));
			throw new ChessCommunicationException("Server error");
		}
		final String body = response.getResponseBody("utf-8");
		if (body.isEmpty()) {
			logger.error("Got empty response from the server");
			throw new ChessCommunicationException("Server error");
		}
		return parseJsonResponse(body, type);
	}

}
