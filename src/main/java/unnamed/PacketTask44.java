package unnamed;

/**
 * Packet 44 from the background MIDlet: the send state of a group chat
 * changed. Payload: the state, then the group.
 */
final class PacketTask44 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask44(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        int state = this.data[0];
        String group = AppUtils.decodeUtf8Range(this.data, 1, this.data.length - 1, false);
        this.app.getConnection().setSendState(group, state);
        ChatEntry entry = this.app.getConnection().getEntry(group);
        if (entry == null) {
            return;
        }
        if (this.listener instanceof ChatEventListener) {
            ((ChatEventListener)this.listener).onChatEntryUpdated(entry);
            return;
        }
        if (this.owner != null && this.owner != this.listener) {
            this.owner.onChatEntryUpdated(entry);
        }
    }
}
