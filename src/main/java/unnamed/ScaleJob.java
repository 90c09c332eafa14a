package unnamed;

/**
 * A media job as seen by the task that scales its image before sending.
 */
public interface ScaleJob extends Cancelable {
    /** Returns the message the image belongs to. */
    Message getMessage();

    /** Returns the files of the job. */
    TransferState getState();

    /**
     * Tells the job its file is ready to be sent.
     *
     * @param fetched true if the file was fetched from the server, false if it is a local file
     */
    void markReady(boolean fetched);

    /** Sets the byte ranges of the file to send. */
    void setByteRanges(long[] ranges);
}
