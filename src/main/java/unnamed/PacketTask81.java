package unnamed;

/**
 * Packet 81 from the background MIDlet: the list of the user's groups was
 * loaded from the server; screens that wait for it (the common groups of a
 * contact) stop waiting.
 */
final class PacketTask81 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask81(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.visible.exchange(Boolean.TRUE);
    }
}
