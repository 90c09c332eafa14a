package unnamed;

/**
 * Packet 17 from the background MIDlet: the login stage changed. Payload:
 * the new stage, 0 once logged in. The screens that follow the connection
 * are told through {@link StatusListener4#onCode}.
 */
final class PacketTask17 extends BaseTask {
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
    }
}
