package unnamed;

/** Texts shown for messages and media. */
public final class MediaUtils {

    private MediaUtils() {
    }

    /**
     * The text of a system message (a group event): the name of whom it is
     * about before its text. Null if it has no author, the text is shown as it is then.
     */
    public static String buildMessageText(Message msg) {
        if (msg.author == null || msg.author.length() == 0 || msg.dataFormat != 0 || !msg.hasData()) {
            return null;
        }
        String name = ChatSessionManager.getInstance().getDisplayName(msg.author);
        return new StringBuffer(name).append(": ").append(msg.getData()).toString();
    }

    /** A size in bytes as "512 B", "1.5 KB", "12.3 MB" or "1.1 GB". */
    public static String formatSize2(long bytes) {
        if (bytes < 1024L) {
            return Long.toString(bytes) + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        long scaled = bytes * 10L / 1024L;
        int unit = 0;
        while (scaled >= 10240L && unit < units.length - 1) {
            scaled /= 1024L;
            unit++;
        }
        StringBuffer out = new StringBuffer();
        out.append(scaled / 10L);
        if (scaled < 1000L) {
            out.append('.').append(scaled % 10L);
        }
        return out.append(' ').append(units[unit]).toString();
    }
}
