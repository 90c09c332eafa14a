package unnamed;

/**
 * The files of a media job: where its file is to be sent from or stored to,
 * and how the transfer may treat it.
 */
public final class TransferState {
    /** The file that is sent or stored. */
    public String targetPath;

    /** A working copy made for the transfer, discarded when it differs from the target; may be null. */
    public String tempPath;

    /** If true, the message's size and hash are replaced by those of the transferred file. */
    public boolean overwrite;

    /** If true, the file still has to be fetched before it can be sent. */
    public boolean needsDownload;

    /** If true, an interrupted fetch can go on from where it stopped. */
    public boolean resumable;
}
