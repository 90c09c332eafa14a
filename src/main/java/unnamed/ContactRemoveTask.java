/*
 * Decodes a user record from the task data and updates the connection's cursor with its nick,
 * host, address and timestamps. It then drops the cached display name for that nick so it is
 * resolved again, and reports the update to exactly one receiver.
 */
package unnamed;

import java.io.IOException;

final class ContactRemoveTask extends BaseTask {
    private final ChatSessionManager owner5;

    ContactRemoveTask(ChatSessionManager owner5) {
        this.owner5 = owner5;
    }

    public final void perform() throws IOException {
        UserRecord info = EntryReader.syncInfoFromBytes(this.data);
        ChatSessionManager.getConnectionOf(this.owner5).updateCursor(info.nick, info.host, info.lastActiveMillis, info.address, info.firstSeenMillis);
        ChatSessionManager.getDisplayNamesOf(this.owner5).remove(info.nick);
        // A ChatEventListener listener takes precedence. Otherwise the owner is notified, unless
        // it is the listener itself.
        if (this.listener != null && this.listener instanceof ChatEventListener) {
            ChatEventListener listener = (ChatEventListener)this.listener;
            listener.onContactUpdated(info.nick);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onContactUpdated(info.nick);
        }
    }
}
