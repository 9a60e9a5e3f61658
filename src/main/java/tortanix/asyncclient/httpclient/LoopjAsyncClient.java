/*
 * Wraps the loopj AsyncHttpClient library behind AsyncClient, using four shared clients that each
 * have their own timeout and no retries. The getters hand these clients out as opaque objects, and
 * callers pass them back as clientOpaque to makeServerCall. Each makeServerCall overload submits a
 * task to a five-thread pool that issues a GET. The response is either parsed from JSON into a
 * class or Type through parseJsonResponse or passed on as a raw string, and the outcome goes to a
 * CompletionHandler. stop cancels pending requests on all four clients.
 */
package tortanix.asyncclient.httpclient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoopjAsyncClient extends AsyncClient {

    /**
     * The clients are static, so every instance of this class shares them, their timeouts and the
     * effect of stop().
     */
    private static AsyncHttpClient shortClient = new AsyncHttpClient();
    private static AsyncHttpClient longClient = new AsyncHttpClient();
    private static AsyncHttpClient ultraShortClient = new AsyncHttpClient();
    private static AsyncHttpClient actionsClient = new AsyncHttpClient();
    /**
     * At most five submission tasks run at once, and further makeServerCall calls queue behind
     * them. Each task only starts a request.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(5);

    static {
        // The timeout is chosen by identity. Short gets 8000 ms, long 120000 ms and ultra-short
        // 6000 ms; actions falls to the else branch and gets 12000 ms.
        for (AsyncHttpClient client : new AsyncHttpClient[] {
                shortClient, longClient, ultraShortClient, actionsClient }) {
            int timeout;
            if (client == shortClient) {
                timeout = 8 * 1000;
            } else if (client == longClient) {
                timeout = 120 * 1000;
            } else if (client == ultraShortClient) {
                timeout = 6 * 1000;
            } else {
                timeout = 12 * 1000;
            }
            client.setTimeout(timeout);
            // The cast assumes loopj's underlying client is a DefaultHttpClient. Any other
            // implementation would throw ClassCastException during class initialisation, so the
            // class would be unusable.
            DefaultHttpClient httpClient = (DefaultHttpClient)client.getHttpClient();
            // Disable retries
            httpClient.setHttpRequestRetryHandler(null);
        }
    }

    /**
     * The getters return Object so that callers do not depend on loopj. The value only has meaning
     * when passed back as clientOpaque, where it is cast to AsyncHttpClient.
     */
    @Override
    public Object getShortTimeout() {
        return shortClient;
    }

    @Override
    public Object getLongTimeout() {
        return longClient;
    }

    @Override
    public Object getUltraShortTimeout() {

        return ultraShortClient;
    }

    @Override
    public Object getClientActions() {

        return actionsClient;
    }

    @Override
    public void stop() {
        // Requests here are issued without an Android Context, so passing null targets them. The
        // true flag lets requests already in progress be interrupted.
        shortClient.cancelRequests(null, true);
        longClient.cancelRequests(null, true);
        ultraShortClient.cancelRequests(null, true);
        actionsClient.cancelRequests(null, true);
    }

    /**
     * Typed overload: issues a GET to url, parses a JSON object or array body into clazz and
     * passes the result to handler.onSuccess. A request failure, a parse error or an exception
     * thrown by onSuccess goes to handler.onThrowable. The returned list holds one Future, and it
     * tracks only the submission task, not the arrival of the response.
     */
    @Override
    public <T> List<Future<?>> makeServerCall(
            final Object clientOpaque, final String url, final Class<T> clazz,
            final CompletionHandler<T> handler) {
        // Assertions run only with -ea. Without it, a null clientOpaque gets through the cast, and
        // the NullPointerException appears only through the returned Future.
        assert clientOpaque != null;
        assert url != null;
        assert clazz != null;
        assert handler != null;

        final AsyncHttpClient client = (AsyncHttpClient)clientOpaque;
        // A synchronized list lets callers add futures from other threads; this method adds
        // exactly one.
        final List<Future<?>> ret = Collections.synchronizedList(new ArrayList<Future<?>>());
        final Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                // The four onFailure overloads cover loopj's failure variants. Each forwards only
                // the Throwable and drops any error body.
                client.get(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable throwable, JSONObject jsonObject) {
                        handler.onThrowable(throwable);
                    }

                    @Override
                    public void onFailure(Throwable throwable, JSONArray jsonArray) {
                        handler.onThrowable(throwable);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        handler.onThrowable(error);
                    }

                    @Override
                    public void onFailure(Throwable error,
                                          String content) {
                        handler.onThrowable(error);
                    }

                    @Override
                    public void onSuccess(final JSONObject jsonObject) {
                        // The body is re-serialised and parsed inside the try. If
                        // handler.onSuccess itself throws, the same handler then also receives
                        // onThrowable with that exception.
                        try {
                            final T obj = parseJsonResponse(jsonObject.toString(), clazz);
                            handler.onSuccess(obj);
                        } catch (Exception e) {
                            handler.onThrowable(e);
                        }
                    }

                    @Override
                    public void onSuccess(final JSONArray jsonArray) {
                        try {
                            final T obj = parseJsonResponse(jsonArray.toString(), clazz);
                            handler.onSuccess(obj);
                        } catch (Exception e) {
                            handler.onThrowable(e);
                        }
                    }
                });
            }
        });
        ret.add(future);

        return ret;
    }

    /**
     * String overload: no JSON parsing is done, and the response body reaches handler.onSuccess
     * unchanged.
     */
    @Override
    public List<Future<?>> makeServerCall(
            final Object clientOpaque, final String url,
            final CompletionHandler<String> handler) {
        assert clientOpaque != null;
        assert url != null;
        assert handler != null;

        final AsyncHttpClient client = (AsyncHttpClient)clientOpaque;
        final List<Future<?>> ret = Collections.synchronizedList(new ArrayList<Future<?>>());
        final Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                client.get(url, new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(Throwable throwable) {
                        handler.onThrowable(throwable);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        handler.onThrowable(throwable);
                    }

                    @Override
                    public void onSuccess(final String s) {
                        // An exception from the caller's own onSuccess is routed back to the same
                        // handler's onThrowable.
                        try {
                            handler.onSuccess(s);
                        } catch (Exception e) {
                            handler.onThrowable(e);
                        }
                    }

                });
            }
        });
        ret.add(future);

        return ret;
    }

    /**
     * Type overload for generic targets such as a parameterised list, which a Class cannot
     * express. It otherwise behaves like the Class overload.
     */
    @Override
    public <T> List<Future<?>> makeServerCall(
            final Object clientOpaque, final String url, final Type type,
            final CompletionHandler<T> handler) {
        assert clientOpaque != null;
        assert url != null;
        assert type != null;
        assert handler != null;

        final AsyncHttpClient client = (AsyncHttpClient)clientOpaque;
        final List<Future<?>> ret = Collections.synchronizedList(new ArrayList<Future<?>>());
        final Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                client.get(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable throwable, JSONObject jsonObject) {
                        handler.onThrowable(throwable);
                    }

                    @Override
                    public void onFailure(Throwable throwable, JSONArray jsonArray) {
                        handler.onThrowable(throwable);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        handler.onThrowable(error);
                    }

                    @Override
                    public void onFailure(Throwable error,
                                          String content) {
                        handler.onThrowable(error);
                    }

                    @Override
                    public void onSuccess(final JSONObject jsonObject) {
                        try {
                            final T obj = parseJsonResponse(jsonObject.toString(), type);
                            handler.onSuccess(obj);
                        } catch (Exception e) {
                            handler.onThrowable(e);
                        }
                    }

                    @Override
                    public void onSuccess(final JSONArray jsonArray) {
                        try {
                            final T obj = parseJsonResponse(jsonArray.toString(), type);
                            handler.onSuccess(obj);
                        } catch (Exception e) {
                            handler.onThrowable(e);
                        }
                    }
                });
            }
        });
        ret.add(future);

        return ret;
    }


}
