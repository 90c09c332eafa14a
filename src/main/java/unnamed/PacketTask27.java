package unnamed;

/**
 * Packet 27 from the background MIDlet: the user is no longer in a group.
 * Payload: the group.
 */
final class PacketTask27 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask27(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        String group = AppUtils.decodeUtf8(this.data, false);
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onGroupLeft(group);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onGroupLeft(group);
        }
    }
}
