package unnamed;

/**
 * A chat in the chat lists: its name, the preview of its last message and,
 * on the right, the time of that message after the number of messages not
 * read yet, with a mark instead while the chat has news not seen yet.
 */
final class FileListItem extends TextItem {

    FileListItem(ChatEntry chat, Screen theme) {
        super(ChatSessionManager.getInstance().getDisplayName(chat.jid), chat.getPreviewText(), label(chat), true, chat.jid, theme);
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
