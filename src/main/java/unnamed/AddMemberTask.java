/*
 * Runs as a task to add one member to the group shown by the owning screen. It encodes the group
 * JID and the member name and sends them as message type 109, then marks the member pending in the
 * member list. It then refreshes the menu, list and layout and returns to the owner screen. Any
 * exception is logged, and the steps after it are skipped.
 */
package unnamed;

final class AddMemberTask extends SafeTask
{
    private final String memberName;
    private final GroupChatScreen owner;

    AddMemberTask(final GroupChatScreen owner, final String name, final String memberName) {
        super(name);
        this.owner = owner;
        this.memberName = memberName;
    }

    public final void execute() {
        try {
            final String[] array;
            // The group JID goes first and the member name second, and the array is encoded with
            // prefix byte 0.
            final byte[] stringsWithPrefixToBytes = MessageCodec.stringsWithPrefixToBytes(array = new String[] { GroupChatScreen.getSession(this.owner).jid, this.memberName }, (byte)0);

            ChatSessionManager.getInstance().sendBytes(stringsWithPrefixToBytes, (byte)109);
            GroupChatScreen.getMemberList(this.owner).addPending(this.memberName);

            GroupChatScreen.refreshMenuOf(this.owner);
            GroupChatScreen.getMemberList(this.owner).reset();
            this.owner.requestLayout();

            ChatSessionManager.getInstance().setScreen(this.owner);
            // After switching back, the owner's chat-select screen and message list view
            // references are cleared.
            GroupChatScreen.setChatSelectScreen(this.owner, (ChatSelectScreen)null);
            GroupChatScreen.setMessageListView(this.owner, (MessageListView)null);
        }
        catch (Exception ex) {
            AppUtils.logEntry(-3906235978059549559L, new Object[] { new StringBuffer().append(ex.toString()).toString() });
        }
    }
}
