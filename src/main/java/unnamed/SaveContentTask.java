/*
 * Runnable that sends the message field's text with the group JID as type 45 when the text is
 * non-empty or the user is admin, then clears the pending-content flag. Whether it sends, skips or
 * fails, it then switches to the owner's command sink.
 */
package unnamed;

final class SaveContentTask implements Runnable
{
    private final GroupChatScreen owner;

    SaveContentTask(final GroupChatScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            String content;
            if (((content = GroupChatScreen.getMessageField(this.owner).editor.getContent()) != null && content.length() > 0) || GroupChatScreen.isAdminOf(this.owner)) {
                final String[] array;
                final byte[] stringsWithPrefixToBytes = MessageCodec.stringsWithPrefixToBytes(array = new String[] {
                    GroupChatScreen.getSession(this.owner).jid,
                    content
                }, (byte)0);

                ChatSessionManager.getInstance().sendBytes(stringsWithPrefixToBytes, (byte)45);
                GroupChatScreen.setPendingContent(this.owner, false);
            }
        }
        catch (Exception ex) {
            AppUtils.logEntry(-1777282463498927091L, new Object[] { new StringBuffer().append(ex.toString()).toString() });
        }
        ChatSessionManager.getInstance().setScreen(GroupChatScreen.getCommandSink(this.owner));
    }
}
