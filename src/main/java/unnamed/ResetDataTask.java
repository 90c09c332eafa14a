package unnamed;

/**
 * Packet 121 from the background MIDlet: an index file must be regenerated
 * or dropped. Payload: the command.
 */
final class ResetDataTask extends BaseTask {
    private final ChatSessionManager app;

    ResetDataTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.getConfig().deleteRecordBytes(this.data);
    }
}
