/*
 * Passes the task data to PrivacyStore.delete, logging any RecordStoreException instead of
 * rethrowing it.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

final class StoreDeleteTask extends BaseTask {
    private final ChatSessionManager owner;

    StoreDeleteTask(ChatSessionManager owner) {
        this.owner = owner;
    }

    public final void perform() {
        try {
            PrivacyStore.delete(this.data);
        }
        catch (RecordStoreException e) {
            AppUtils.logEntry(1491637223371164892L, new Object[]{e});
        }
    }
}
