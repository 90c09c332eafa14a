package unnamed;

/**
 * Packet 80 from the background MIDlet: a chat is to be opened, e.g. after
 * the user selected a new-message notification. Payload: the chat.
 */
final class PacketTask80 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask80(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        String jid = AppUtils.decodeUtf8(this.data, false);
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onChatOpened(jid);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onChatOpened(jid);
        }
    }
}
