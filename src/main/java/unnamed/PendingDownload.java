package unnamed;

/**
 * Maintains information about a pending download.
 */
final class PendingDownload {
    /**
     * The owning media download manager.
     */
    private final MediaDownloadManager owner;

    /**
     * The message key.
     */
    MessageKey file;

    /**
     * The media type.
     */
    byte mediaType;

    /**
     * The time this entry was created.
     */
    long startMillis;

    /**
     * Constructs a PendingDownload using the supplied parameters.
     *
     * @param owner owning media download manager.
     * @param value media transfer information
     */
    PendingDownload(MediaDownloadManager owner, Message value) {
        this.owner = owner;
        // The key reference and media type are taken once. Later reassignment of the message's
        // fields is not seen here.
        file = value.key;
        mediaType = value.mediaType;
        // This is wall-clock time at construction, not the time the download starts.
        startMillis = System.currentTimeMillis();
    }
}
