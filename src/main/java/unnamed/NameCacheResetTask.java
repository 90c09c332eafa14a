/*
 * Sets the connection state to 0, then branches on the first data byte. A non-zero byte queues a
 * full cache reset on the display thread; zero hands the data to processSync with mode 2. The
 * listener is passed on as the reply only when it is a ReplyHandler.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

final class NameCacheResetTask extends BaseTask {
    private final ChatSessionManager owner4;

    NameCacheResetTask(ChatSessionManager owner4) {
        this.owner4 = owner4;
    }

    public final void perform() {
        this.owner4.setConnectionState(0, this.listener);
        boolean showPending = this.data[0] != 0;
        ReplyHandler reply = null;
        if (this.listener instanceof ReplyHandler) {
            reply = (ReplyHandler)this.listener;
        }
        if (showPending) {
            // The third byte is read only when the data is longer than two bytes; shorter data
            // gives false.
            boolean preserveSync = this.data.length > 2 && this.data[2] != 0;
            AppUtils.logEntry(1249961908024890566L, new Object[]{new StringBuffer().append(preserveSync).toString()});
            NameCacheResetRunnable resetter = new NameCacheResetRunnable(this, "name cache reset", preserveSync, reply);
            ContactListMidlet.getInstance()._display.callSerially(resetter);
            return;
        }
        ChatSessionManager.processSync(this.owner4, this.data, reply, 2);
    }

    static ChatSessionManager getOwner(NameCacheResetTask task) {
        return task.owner4;
    }
}
