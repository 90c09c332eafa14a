package unnamed;

/**
 * Packet 26 from the background MIDlet: the secure connection failed because
 * the phone lacks the server's certificate. Payload: the reason, possibly
 * empty. Offers to install the certificate.
 */
final class PacketTask26 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask26(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        String reason = null;
        if (this.data.length > 0) {
            reason = AppUtils.decodeUtf8(this.data, false);
        }
        this.app.installValicert(null, reason);
    }
}
