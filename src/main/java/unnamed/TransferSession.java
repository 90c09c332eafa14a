package unnamed;

/**
 * A media job as seen by the transfer that moves its file.
 */
public interface TransferSession extends Cancelable {
    /** Returns the message the file belongs to. */
    Message getMessage();

    /** Returns the files of the job. */
    TransferState getInfo();

    /** Tells whether the job is over, so its transfer should stop. */
    boolean isClosed();
}
