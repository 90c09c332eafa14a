package unnamed;

/**
 * Packet 104 from the background MIDlet: a check that the foreground still
 * answers; the payload is sent back unchanged.
 */
final class ForwardBytesTask extends BaseTask {
    private final ChatSessionManager app;

    ForwardBytesTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.sendBytes(this.data, this.flags);
    }
}
