package unnamed;

/**
 * Packet 83 from the background MIDlet: it wants to be told the next time a
 * screen of the foreground is shown (see {@link ChatSessionManager#showNotify}).
 */
final class PacketTask83 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask83(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.pendingNotify = true;
    }
}
