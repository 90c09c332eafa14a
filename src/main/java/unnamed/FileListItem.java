package unnamed;

/**
 * A chat in the lists of the share screen: its name and the preview of its
 * last message, with a mark while the chat has news not seen yet.
 */
final class FileListItem extends TextItem {

    FileListItem(ChatEntry chat, Screen theme) {
        super(ChatSessionManager.getInstance().getDisplayName(chat.jid), chat.getPreviewText(), null, true, chat.jid, theme);
    }

    /** Marks the chat as having news not seen yet. */
    public final void markUnviewed() {
        setLabel("\u25CF");
    }
}
