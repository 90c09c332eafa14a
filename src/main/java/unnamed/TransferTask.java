package unnamed;

/**
 * A media file from the phone to be sent in a chat: prepare checks the file
 * and works out its mime type, submit hands it to the chat screen to send.
 */
public abstract class TransferTask {

    private static long lastId = 0L;

    protected final ChatScreen chat;
    protected final String path;
    protected final long size;
    protected final byte mediaType;
    protected String mimeType;
    protected String caption = "";

    protected TransferTask(ChatScreen chat, byte mediaType, String path, long size) {
        this.chat = chat;
        this.mediaType = mediaType;
        this.path = path;
        this.size = size;
    }

    /** A new id for naming a media file: unique on this phone, growing with time. */
    public static synchronized String newTransferId() {
        long id = System.currentTimeMillis();
        if (id <= lastId) {
            id = lastId + 1L;
        }
        lastId = id;
        return Long.toString(id);
    }

    /** Works out the mime type of the file from its extension. */
    public void prepare() {
        String extension = MediaInfo.getExtension(this.path).toLowerCase();
        if (extension.equals(AppConstants.jpgExtension) || extension.equals(AppConstants.jpegExtension)) {
            this.mimeType = "image/jpeg";
        } else if (extension.equals(AppConstants.pngExtension)) {
            this.mimeType = "image/png";
        } else if (extension.equals(AppConstants.gifExtension)) {
            this.mimeType = "image/gif";
        } else if (extension.equals(AppConstants.amrExtension)) {
            this.mimeType = "audio/amr";
        } else if (extension.equals(AppConstants.mp3Extension)) {
            this.mimeType = "audio/mpeg";
        } else if (extension.equals(AppConstants.aacExtension)) {
            this.mimeType = "audio/aac";
        } else if (extension.equals(AppConstants.m4aExtension)) {
            this.mimeType = "audio/mp4";
        } else if (extension.equals(AppConstants.threeGpExtension)) {
            this.mimeType = this.mediaType == 3 ? "video/3gpp" : "audio/3gpp";
        } else if (extension.equals(AppConstants.mp4Extension)) {
            this.mimeType = this.mediaType == 3 ? "video/mp4" : "audio/mp4";
        } else {
            this.mimeType = "application/octet-stream";
        }
        AppUtils.logEntry(-8129630731861049254L, new Object[]{new StringBuffer().append(this.mediaType).toString(), new StringBuffer().append(this.mimeType).toString(), new StringBuffer().append(this.size).toString()});
    }

    /** Hands the file to the chat screen, which sends it. */
    public void submit() {
        if (this.mimeType == null) {
            prepare();
        }
        this.chat.sendMedia(this.mediaType, this.mimeType, this.caption, AppUtils.resolvePath(this.path), this.size);
    }
}
