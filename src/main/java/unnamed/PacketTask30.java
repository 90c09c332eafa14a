package unnamed;

/**
 * Packet 30 from the background MIDlet: the network usage statistics, asked
 * for by the account screens. Payload: the statistics.
 */
final class PacketTask30 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask30(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        UsageStats stats = UsageStats.fromBytes(this.data);
        if (this.listener instanceof UsageListener) {
            ((UsageListener)this.listener).onStatsChanged(stats);
        }
    }
}
