package unnamed;

/**
 * Packet 93 from the background MIDlet: the offset of the phone's clock
 * from the server's. Payload: the offset in milliseconds. The foreground
 * shows no server times of its own, so there is nothing to correct here.
 */
final class PacketTask93 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask93(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
    }
}
