package unnamed;

/**
 * Packet 119 from the background MIDlet: an index lock or swap command for
 * the shared index files. Payload: the command.
 */
final class QueueDataTask extends BaseTask {
    private final ChatSessionManager app;

    QueueDataTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.getConfig().writeRecordBytes(this.data);
    }
}
