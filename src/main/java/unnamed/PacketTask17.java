package unnamed;

/**
 * Packet 17 from the background MIDlet: the login stage changed. Payload:
 * the new stage, 0 once logged in. The screens that follow the connection
 * are told through {@link StatusListener4#onCode}. Stage 4, the login refused,
 * is reported as packet 22 reports a failed connect.
 */
final class PacketTask17 extends BaseTask {
    /** A failed connect as packet 22 gives it: a flag byte, the error code 12 (ChatSessionManager.describeError) and the reason. */
    private static final byte[] LOGIN_REFUSED = { 0, 12, 'n', 'o', 't', '-', 'a', 'u', 't', 'h', 'o', 'r', 'i', 'z', 'e', 'd' };

    private final ChatSessionManager app;

    PacketTask17(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        int stage = this.data[0];
        ChatSessionManager.access$2202(this.app, stage);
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
            // the login was refused: told as a failed connect (packet 22) with the code of a refused login
            ChatSessionManager.processSync(this.app, LOGIN_REFUSED,
                    this.listener instanceof SyncListener ? (SyncListener)this.listener : null, 1);
        }
    }
}
