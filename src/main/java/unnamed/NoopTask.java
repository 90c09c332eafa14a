package unnamed;

/**
 * Packet 114 from the background MIDlet: sent only to keep the local
 * connection busy; there is nothing to do.
 */
final class NoopTask extends BaseTask {
    private final ChatSessionManager app;

    NoopTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
    }
}
