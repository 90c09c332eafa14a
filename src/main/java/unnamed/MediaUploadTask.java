package unnamed;

/**
 * A sound file (a voice note or other audio) from the phone to be sent in a
 * chat, after the user has listened to it.
 */
public final class MediaUploadTask extends TransferTask {

    /**
     * @param caption the text sent with it, null for none
     * The length and the three flags are those the chat screen's own sending
     * takes; a shared file gives its length as -1 and sets no flag, and the
     * chat screen works them out itself.
     */
    public MediaUploadTask(ChatScreen chat, String path, String caption, long size, long durationMs, boolean voiceNote, boolean deleteAfter, boolean forwarded) {
        super(chat, (byte) 2, path, size);
        if (caption != null) {
            this.caption = caption;
        }
    }
}
