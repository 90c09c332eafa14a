package unnamed;

/**
 * Packet 84 from the background MIDlet: whether an accessory that shows
 * notifications is connected. Payload: 1 when it is, 0 when not.
 */
final class PacketTask84 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask84(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.notifyEnabled = this.data[0] != 0;
    }
}
