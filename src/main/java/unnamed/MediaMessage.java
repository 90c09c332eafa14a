package unnamed;

/**
 * A message with media being sent: the job that gets its file ready (scaled,
 * see {@link ScaleTask}; encrypted, see {@link EncryptedMediaMessage}) and
 * then uploads it.
 */
public abstract class MediaMessage extends TransferJob implements ScaleJob {

    /** How the transfer goes, as the screens are told. */
    public final Status status;

    /** True for a message made now, false for one sent again. */
    public final boolean newMsg;

    public final EncryptionPolicy policy;
    public final ChatDatabase store;

    /** The file of the message. */
    public final MediaFile fileInfo;

    /** What the file copy checks to stop: this job. */
    public final Cancelable transferContext;

    /** Key material of the encrypted upload. */
    public byte[] keyData;

    protected MediaMessage(Message message, Status status, boolean newMsg, EncryptionPolicy policy, ChatDatabase store) {
        super(message, new MediaFile(((MediaInfo) message.mediaInfo).localPath));
        this.status = status;
        this.newMsg = newMsg;
        this.policy = policy;
        this.store = store;
        this.fileInfo = this.file;
        this.transferContext = this;
    }

    /** Starts getting the file ready, once it is there. */
    public abstract void startProcessing(boolean fetched);

    public final TransferState getState() {
        return this.state;
    }

    public final void markReady(boolean fetched) {
        this.file.fileName = this.state.targetPath;
        // EncryptMediaFileTask encrypts fullPath: the scaled copy, where there is one
        this.file.fullPath = this.state.targetPath;
        startProcessing(fetched);
    }

    public final void setByteRanges(long[] ranges) {
        this.tag = ranges;
    }

    /** False while the file is still being written (a voice note being recorded: its size is not known yet). */
    public final boolean isSourceComplete() {
        return this.message.mediaType != 2 || this.message.mediaSize > 0;
    }
}
