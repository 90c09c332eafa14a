package unnamed;

/**
 * Packet 2 from the background MIDlet: the state of the contact sync or the
 * message restore changed. Payload: the state (0 when done) and, when the
 * work is under way, its progress in percent.
 */
final class PacketTask2 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask2(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.setConnectionState(this.data[0], this.listener);
        if (this.data.length > 1) {
            int progress = this.data[1];
            ChatSessionManager.access$202(this.app, progress);
            if (this.listener instanceof SyncListener) {
                ((SyncListener)this.listener).onEnd(progress);
            }
        }
    }
}
