package unnamed;

/**
 * Packet 24 from the background MIDlet: the server answered a ping.
 * Payload: the time of the answer.
 */
final class PacketTask24 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask24(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        ChatSessionManager.access$2302(this.app, AppUtils.readLong(this.data, 0));
    }
}
