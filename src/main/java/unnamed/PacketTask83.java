package unnamed;

/**
 * Packet 83 from the background MIDlet: the answer to the number check of the account screens
 * (ChatSessionManager.sendCredentials, NumberCheckRequest). Payload: the login the server made
 * of the number, empty when the check failed. The VerificationScreen shown compares it with
 * the account.
 */
final class PacketTask83 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask83(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        Screen current = this.app.getCurrentScreen();
        if (current instanceof VerificationScreen) {
            ((VerificationScreen) current).onResult(this.data.length == 0 ? null : AppUtils.decodeUtf8(this.data, false));
        }
    }
}
