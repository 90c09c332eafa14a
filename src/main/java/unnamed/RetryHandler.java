package unnamed;

/**
 * Reports the result of the owning DownloadTask.
 */
final class RetryHandler implements DoneCallback {

    /**
     * The owning DownloadTask.
     */
    private final DownloadTask owner;

    /**
     * Constructs the RetryHandler using the specified parameter.
     *
     * @param owner reference to the owning DownloadTask.
     */
    RetryHandler(DownloadTask owner) {
        this.owner = owner;
    }

    /**
     * Calls reportResult()
     */
    public final void onComplete() {
        // This reports unconditionally once the backup copy completes, whatever its outcome.
        DownloadTask.reportResultFor(owner);
    }
}
