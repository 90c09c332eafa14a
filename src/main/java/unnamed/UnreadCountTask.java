/*
 * Decodes a session record and, unless its unread count is -1, stores that count for its key and
 * announces it. When the record also carries an alternate jid with a positive count whose entry is
 * a special chat, that count is applied to a key built from the alternate jid and the same message
 * id.
 */
package unnamed;

import java.io.IOException;

final class UnreadCountTask extends BaseTask {
    private final ChatSessionManager owner2;

    UnreadCountTask(ChatSessionManager owner2) {
        this.owner2 = owner2;
    }

    public final void perform() throws IOException {
        ClassInfoStream stream = EntryReader.sessionFromBytes(this.data);
        if (stream.unreadCount == -1) {
            return;
        }
        this.dispatch(stream.key, stream.unreadCount);
        String altKey = stream.altJid;
        int count = stream.altCount;
        if (altKey != null && count > 0) {
            ChatEntry entry;
            ChatStore connection = ChatSessionManager.getConnectionOf(this.owner2);
            if ((entry = connection.getEntry(altKey)) != null && entry.isSpecialChat()) {
                this.dispatch(new MessageKey(altKey, true, stream.key.id), count);
            }
        }
    }

    /**
     * The count is stored in the connection first. Then a ChatEventListener listener is notified;
     * otherwise the owner is notified, unless it is the listener itself.
     */
    private void dispatch(MessageKey key, int unreadCount) {
        ChatSessionManager.getConnectionOf(this.owner2).setUnreadCount(key, unreadCount);
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).setUnreadCount(key, unreadCount);
            return;
        }
        if (this.owner != this.listener && this.owner != null) {
            this.owner.setUnreadCount(key, unreadCount);
        }
    }
}
