package unnamed;

/**
 * Packet 72 from the background MIDlet: a contact's status text changed.
 * Payload: the contact. Its cached details are dropped so that they are
 * read again.
 */
final class PacketTask72 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask72(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        String jid = AppUtils.decodeUtf8(this.data, false);
        ChatSessionManager.getContactCacheOf(this.app).remove(jid);
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onContactUpdated(jid);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onContactUpdated(jid);
        }
    }
}
