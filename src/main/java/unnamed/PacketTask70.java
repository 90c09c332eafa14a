package unnamed;

/**
 * Packet 70 from the background MIDlet: the answer to setting the status
 * text sent by the {@link StatusScreen}. Payload: 1 when the server took it
 * (the background stored it), 0 and the error code when it did not.
 */
final class PacketTask70 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask70(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.needsRepaint = false;
        if (this.listener instanceof StatusListener) {
            ((StatusListener)this.listener).report(this.data[0] == 1, AppUtils.decodeUtf8Range(this.data, 1, this.data.length - 1, false));
        }
    }
}
