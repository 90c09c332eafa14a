package unnamed;

/**
 * Packet 29 from the background MIDlet: the list of blocked contacts
 * changed. Payload: the list, as {@link JidSet#load} reads it. The screens
 * that show blocked state are refreshed.
 */
final class PacketTask29 extends BaseTask {
    private final ChatSessionManager app;

    PacketTask29(ChatSessionManager app) {
        this.app = app;
    }

    public final void perform() {
        this.app.getRecentChats().load(this.data, false);
        ChatSessionManager.access$2600(this.app);
    }
}
