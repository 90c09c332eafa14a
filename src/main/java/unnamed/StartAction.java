package unnamed;

/**
 * Callback that starts a pending transfer.
 */
final class StartAction implements DoneCallback {

    /**
     * The owning media download manager.
     */
    private final MediaDownloadManager owner;

    /**
     * The transfer that will be started.
     */
    private final AbstractTransfer task;

    /**
     * Constructs the StartAction using the supplied parameters.
     *
     * @param owner owning MediaDownloadManager.
     * @param task  pending transfer instance.
     */
    StartAction(MediaDownloadManager owner, AbstractTransfer task) {
        this.owner = owner;
        this.task = task;
    }

    /**
     * Starts the transfer.
     */
    public final void onComplete() {
        // The transfer is not started until this callback fires, and the owner is not used here.
        task.start();
    }
}
