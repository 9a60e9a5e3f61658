package tortanix.asyncclient;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Events of a game client, kept as text until a test takes them. */
public class EventLog {
    protected final List<String> seen = new ArrayList<>();

    public synchronized void add(String event) {
        seen.add(event);
        notifyAll();
    }

    /** Takes the first event starting with prefix, waiting up to 15 s for it. */
    public synchronized String await(String prefix) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            for (Iterator<String> it = seen.iterator(); it.hasNext(); ) {
                String event = it.next();
                if (event.startsWith(prefix)) {
                    it.remove();
                    return event;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                fail("no '" + prefix + "' in " + seen);
            }
            wait(left);
        }
    }

    public synchronized boolean has(String prefix) {
        for (String event : seen) {
            if (event.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
