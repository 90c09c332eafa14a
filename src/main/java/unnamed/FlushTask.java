package unnamed;

/**
 * Packet 118 from the background MIDlet: it has written out its index
 * files, so the foreground may open them.
 */
final class FlushTask extends BaseTask {
    private final ChatSessionManager app;

    FlushTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.getConfig().finishSwap();
    }
}
