package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/** Asks again for the messages that waited for our pre-keys. */
final class SendPendingRetriesTask extends SendTask {

    private final KeyManager owner;

    SendPendingRetriesTask(KeyManager owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final boolean run() {
        synchronized (KeyManager.getLock(owner)) {
            Hashtable retries = KeyManager.getSenderRetries(owner);
            AppUtils.logEntry(-3903170906549624427L, new Object[] { String.valueOf(retries.size()) });
            for (Enumeration e = retries.elements(); e.hasMoreElements();) {
                KeyManager.enqueue((SenderRetryTask) e.nextElement(), null);
            }
            retries.clear();
        }
        return true;
    }
}
