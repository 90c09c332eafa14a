package unnamed;

/**
 * Packet 58 from the background MIDlet: a chat was deleted. Payload: the
 * chat. The chat lists are refreshed.
 */
final class PacketTask58 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask58(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        String jid = AppUtils.decodeUtf8(this.data, false);
        this.app.getConnection().removeEntry(jid);
        if (this.owner != null) {
            this.owner.refreshAll();
        }
    }
}
