package unnamed;

/**
 * A video from the phone to be sent in a chat; it can be called off while
 * it is previewed, before it is sent.
 */
public final class MediaDownloadTask extends TransferTask {

    private boolean cancelled;

    /**
     * @param cancelled true to start out called off (the video is only shown)
     */
    public MediaDownloadTask(ChatScreen chat, String path, long size, boolean cancelled) {
        super(chat, (byte) 3, path, size);
        this.cancelled = cancelled;
    }

    /** Calls off sending the video. */
    public final void cancel() {
        this.cancelled = true;
        AppUtils.logEntry(5315796123508391140L, new Object[]{new StringBuffer().append(this.path).toString()});
    }

    public final void submit() {
        if (this.cancelled) {
            return;
        }
        super.submit();
    }
}
