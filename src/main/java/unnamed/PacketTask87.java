package unnamed;

/**
 * Packet 87 from the background MIDlet: whether it is still restoring or
 * receiving the messages that arrived while offline. Payload: 1 while it
 * is, 0 once done. The main screen's loading indicator follows it.
 */
final class PacketTask87 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask87(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.flagX = this.data[0] != 0;
        ChatSessionManager.access$1500(this.app);
        if (this.owner instanceof StatusListener4) {
            ((StatusListener4)this.owner).onCode(this.app.getLoginStage());
        }
    }
}
