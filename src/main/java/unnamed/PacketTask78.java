package unnamed;

/**
 * Packet 78 from the background MIDlet: the messages of a chat were
 * deleted. Payload: the chat.
 */
final class PacketTask78 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask78(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        String jid = AppUtils.decodeUtf8(this.data, false);
        this.app.getConnection().createFromJid(jid);
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onChatCleared(jid);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onChatCleared(jid);
        }
    }
}
