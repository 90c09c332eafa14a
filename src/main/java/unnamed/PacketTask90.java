package unnamed;

/**
 * Packet 90 from the background MIDlet: a new version of the application
 * may be available; the foreground checks and offers it.
 */
final class PacketTask90 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask90(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        if (this.app.getUpdateChecker() == null) {
            this.app.startUpdateCheck();
        }
    }
}
