package unnamed;

/**
 * Packet 17 from the background MIDlet: the login stage changed. Payload:
 * the new stage, 0 once logged in. The screens that follow the connection
 * are told through {@link StatusListener4#onCode}; the main screen's tabs read
 * it as the connection state (1 connecting, 2 offline, as ReplyHandler shows
 * them). Stage 4, the login refused, starts the registration over as packet 75 does.
 */
final class PacketTask17 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask17(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        int stage = this.data[0];
        ChatSessionManager.access$2202(this.app, stage);
        this.app.setConnectionState(stage == 0 ? 0 : stage < 3 ? 1 : 2, this.listener);
        if (stage == 0) {
            ChatSessionManager.access$2100(this.app);
            ChatSessionManager.access$1500(this.app);
        }
        if (this.listener instanceof StatusListener4) {
            ((StatusListener4)this.listener).onCode(stage);
        }
        if (this.owner instanceof StatusListener4 && this.owner != this.listener) {
            ((StatusListener4)this.owner).onCode(stage);
        }
        if (stage == 4) {
            // the login was refused (the account is gone): as after deleting the account
            this.app.dispatchPacket(new byte[] { 1 }, (byte) 75);
        }
    }
}
