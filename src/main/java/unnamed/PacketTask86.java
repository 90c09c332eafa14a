package unnamed;

/**
 * Packet 86 from the background MIDlet: the answer to the verification
 * request sent with {@link ChatSessionManager#sendReceipt}. Payload: the
 * request time, whether it succeeded, and the time of the answer.
 */
final class PacketTask86 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask86(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.handleCall(this.data);
    }
}
