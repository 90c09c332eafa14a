package unnamed;

/**
 * The upload of the file of one message: the file, the byte ranges of it to
 * send, and whether the job may still go on.
 */
public class TransferJob implements TransferSession {

    public final Message message;
    public final MediaFile file;

    /** The byte ranges of the file to send (see {@link HttpDownloader}), null for all of it. */
    public long[] tag;

    /** If true, a status upload goes to the other chat of the message. */
    public boolean useAlternate;

    protected final TransferState state = new TransferState();
    private boolean cancelled;
    private boolean closed;

    public TransferJob(Message message, MediaFile file) {
        this.message = message;
        this.file = file;
        this.state.targetPath = file.fileName;
    }

    public final Message getMessage() {
        return this.message;
    }

    public final TransferState getInfo() {
        return this.state;
    }

    public final synchronized boolean isCancelled() {
        return this.cancelled;
    }

    public final synchronized boolean isClosed() {
        return this.closed;
    }

    /** Gives up the job. */
    public final synchronized void cancel() {
        this.cancelled = true;
    }

    /** Ends the job: its file is sent, or will not be. */
    public final synchronized void close() {
        this.closed = true;
    }

    /** True if the job has been given up or has ended: nothing more is to be sent for it. */
    public final synchronized boolean isFinal() {
        return this.cancelled || this.closed;
    }

    /** True if a broken upload can go on where it stopped. */
    public final boolean isResumable() {
        return this.state.resumable;
    }
}
