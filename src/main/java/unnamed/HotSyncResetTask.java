/*
 * Sets the connection state to 0. If the first data byte is non-zero, it queues
 * HotSyncResetRunnable with callSerially so the caches are cleared on the display thread. The data
 * must hold at least one byte.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

final class HotSyncResetTask extends BaseTask {
    private final ChatSessionManager owner3;

    HotSyncResetTask(ChatSessionManager owner3) {
        this.owner3 = owner3;
    }

    public final void perform() {
        this.owner3.setConnectionState(0, this.listener);
        boolean reset = this.data[0] != 0;
        if (reset) {
            HotSyncResetRunnable resetter = new HotSyncResetRunnable(this, "hot sync name cache reset");
            ContactListMidlet.getInstance()._display.callSerially(resetter);
            return;
        }
    }

    static ChatSessionManager getOwner(HotSyncResetTask task) {
        return task.owner3;
    }
}
