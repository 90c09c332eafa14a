package unnamed;

/**
 * Packet 117 from the background MIDlet: whether the foreground was started
 * hidden, in the background. Payload: 1 when hidden, 0 when not.
 */
final class ReadFlagTask extends BaseTask {
    private final ChatSessionManager app;

    ReadFlagTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.hidden = this.data[0] != 0;
    }
}
