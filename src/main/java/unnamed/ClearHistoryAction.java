package unnamed;

final class ClearHistoryAction extends SafeTask {
    private final String jid;
    private final ChatMenuItem owner;

    ClearHistoryAction(ChatMenuItem owner, String desc, int priority, String jid) {
        super(desc, 1);
        this.owner = owner;
        this.jid = jid;
    }

    public final void execute() {
        ChatSessionManager.getInstance().sendBytes(AppUtils.encodeUtf8(jid, false), (byte)78);
        ChatSessionManager.getInstance().getConnection().createFromJid(jid);
    }
}
