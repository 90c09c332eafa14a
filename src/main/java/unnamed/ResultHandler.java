package unnamed;

/**
 * Queues an image for download or reports the result.
 */
final class ResultHandler implements DoneCallback {

    /**
     * The owning DownloadTask.
     */
    private final DownloadTask owner;

    /**
     * Constructs the ResultHandler using the specified parameter.
     *
     * @param owner the owning DownloadTask.
     */
    ResultHandler(DownloadTask owner) {
        this.owner = owner;
    }

    /**
     * Queues the image for download if the request's type is 1.
     * All other types invoke reportResult.
     */
    public final void onComplete() {
        // Type 1 is handed to the image queue together with its file path and returns without
        // reporting. Every other type starts the request immediately.
        if (DownloadTask.getRequest(owner).mediaType == 1) {
            MediaDownloadManager.queueImage(DownloadTask.getConfig(owner).chatName,
                    owner);
            return;
        }
        DownloadTask.reportResultFor(owner);
    }
}
