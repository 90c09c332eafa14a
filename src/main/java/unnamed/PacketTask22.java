package unnamed;

/**
 * Packet 22 from the background MIDlet: connecting failed. Payload: a flag
 * byte, the error code and the error text; shown on the start-up screen or
 * on the main screen.
 */
final class PacketTask22 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask22(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.setConnectionState(0, this.listener);
        SyncListener reply = null;
        if (this.listener instanceof SyncListener) {
            reply = (SyncListener)this.listener;
        }
        ChatSessionManager.processSync(this.app, this.data, reply, 1);
    }
}
