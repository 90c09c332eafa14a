/*
 * Task that adds a JID to the owner's group. It sends the group JID and the new JID as message
 * type 46 and appends the JID to the local member list. For special chats it updates the stored
 * entry. It then refreshes the menu, list and layout and returns to the owner screen. Any
 * exception is logged, and the steps after it are skipped.
 */
package unnamed;

final class JoinGroupTask extends SafeTask
{
    private final String groupId;
    private final GroupChatScreen owner;

    JoinGroupTask(final GroupChatScreen owner, final String name, final String groupId) {
        super(name);
        this.owner = owner;
        this.groupId = groupId;
    }

    public final void execute() {
        try {
            final String[] array;
            final byte[] stringsWithPrefixToBytes = MessageCodec.stringsWithPrefixToBytes(array = new String[] { GroupChatScreen.getSession(this.owner).jid, this.groupId }, (byte)0);

            ChatSessionManager.getInstance().sendBytes(stringsWithPrefixToBytes, (byte)46);
            GroupChatScreen.getMemberJids(this.owner).addElement(this.groupId);

            if (GroupChatScreen.getSession(this.owner).isSpecialChat()) {
                final ChatDatabase store = ChatSessionManager.getInstance().getStore();
                // The true flag marks an addition for updateName; LeaveGroupTask passes false for
                // a removal.
                ChatSessionManager.getInstance().getConnection().updateName(GroupChatScreen.getSession(this.owner).jid, this.groupId, true, store);
            }

            GroupChatScreen.refreshMenuOf(this.owner);
            GroupChatScreen.getMemberList(this.owner).reset();
            this.owner.requestLayout();

            // The screen returns to the owner before its chat-select and message list references
            // are cleared.
            ChatSessionManager.getInstance().setScreen(this.owner);
            GroupChatScreen.setChatSelectScreen(this.owner, (ChatSelectScreen)null);
            GroupChatScreen.setMessageListView(this.owner, (MessageListView)null);
        }
        catch (Exception ex) {
            AppUtils.logEntry(-3906235978059549559L, new Object[] { new StringBuffer().append(ex.toString()).toString() });
        }
    }
}
