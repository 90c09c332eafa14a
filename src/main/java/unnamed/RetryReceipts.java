package unnamed;

import java.util.Hashtable;

/** The messages a retry receipt was sent for (by key, with the time), until the message came again. */
public final class RetryReceipts {
    private final Hashtable sent = new Hashtable();

    public final void markSent(MessageKey key) {
        this.sent.put(key, new Long(System.currentTimeMillis()));
    }

    public final void markDone(MessageKey key) {
        this.sent.remove(key);
    }
}
