/*
 * A batch of UI property changes shared between threads. add appends under the monitor and tells
 * the caller when it opened a new batch; run swaps the list out under the monitor, then applies
 * every change in order outside it.
 */
package unnamed;

import com.symerex.client.ui.UiElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Property changes the script made to UI elements, queued on the script thread and applied
 * together when this runs on the UI thread.
 */
public class SmsOperation implements Runnable {

    private final List<Object[]> changes = new ArrayList<Object[]>();

    /**
     * Queues a change.
     *
     * @return true when the queue was empty, so this batch still has to be handed to the UI thread
     */
    public synchronized boolean add(UiElement element, int attribute, Object value) {
        changes.add(new Object[] {element, attribute, value});
        // A size of 1 means this call started the batch, and later adds ride along until run; for
        // example, three adds return true, false, false.
        return changes.size() == 1;
    }

    public void run() {
        List<Object[]> batch;
        synchronized (this) {
            batch = new ArrayList<Object[]>(changes);
            changes.clear();
        }
        for (Object[] change : batch) {
            ((UiElement) change[0]).setProperty(((Integer) change[1]).intValue(), change[2]);
        }
    }
}
