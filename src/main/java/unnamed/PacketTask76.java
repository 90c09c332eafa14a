package unnamed;

/**
 * Packet 76 from the background MIDlet: the batch of photo and status
 * requests sent by the {@link PhotoRequestQueue} was answered.
 */
final class PacketTask76 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask76(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.getStatsCollector().onBatchDone();
    }
}
