package unnamed;

/**
 * The file of a media job (see {@link TransferJob}, {@link MediaMessage}).
 */
public final class MediaFile {

    /** The file the user picked or recorded. */
    public String fullPath;

    /** Where the file is kept once sent (the app's media folder), null if it stays where it is. */
    public String permanentFullPath;

    /** The file that is uploaded: fullPath, or a scaled copy of it. */
    public String fileName;

    /** Where the file is on the media server once uploaded, null before. */
    public String url;

    /** If true, a file changed since the message was made is not sent. */
    public boolean useTimestampCheck;

    /** If true, the file is sent even if it changed. */
    public boolean forceDownload;

    public MediaFile(String fullPath) {
        this.fullPath = fullPath;
        this.fileName = fullPath;
    }
}
