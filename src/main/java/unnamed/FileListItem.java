package unnamed;

/**
 * A chat in the chat lists: its name, the preview of its last message and,
 * on the right, the time of that message after the number of messages not
 * read yet, with a mark instead while the chat has news not seen yet.
 */
final class FileListItem extends TextItem {

    FileListItem(ChatEntry chat, Screen theme) {
        super(name(chat.jid), chat.getPreviewText(), label(chat), false, chat.jid, theme);
    }

    /** The contact's name from the phone book, else as the chat list names it (its number). */
    static String name(String jid) {
        String name = ChatSessionManager.getInstance().resolveDisplayName(jid, false);
        return name != null && name.length() > 0 ? name : ChatSessionManager.getInstance().getDisplayName(jid);
    }

    private static String label(ChatEntry chat) {
        if (chat.timestamp <= 0L) {
            return null;
        }
        String time = TimeFormatter2.formatTime(chat.timestamp);
        int unread = chat.getUnreadCount();
        return unread > 0 ? new StringBuffer().append(unread).append("  ").append(time).toString() : time;
    }

    /** Marks the chat as having news not seen yet. */
    public final void markUnviewed() {
        setLabel("\u25CF");
    }
}
