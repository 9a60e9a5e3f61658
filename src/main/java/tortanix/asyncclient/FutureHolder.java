package tortanix.asyncclient;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Keeps the futures of the request in flight, so that one cancel() stops whichever request a
 * chain of calls has reached. Thread-safe: handlers run on the HTTP client's threads.
 */
public class FutureHolder {

    private List<Future<?>> futures;

    private boolean cancelled;

    public synchronized void setFutures(List<Future<?>> futures) {
        this.futures = futures;
    }

    public synchronized List<Future<?>> getFutures() {
        return futures;
    }

    /**
     * Cancels the futures held now and marks the holder cancelled.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (futures != null) {
            for (Future<?> future : futures) {
                future.cancel(true);
            }
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }
}
