package unnamed;

/**
 * Packet 105 from the background MIDlet: when the chat list was last saved
 * (see {@link RecordMaintenance}). Payload: the time, or a single byte when
 * the saved state was removed.
 */
final class ConnectionCheckTask extends BaseTask {
    private final ChatSessionManager app;

    ConnectionCheckTask(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        long saveTime = 0L;
        if (this.data.length >= 8) {
            saveTime = AppUtils.readLong(this.data, 0);
        }
        this.app.getConnection().cutoffTime = saveTime;
    }
}
