package unnamed;

/**
 * A task that manages the downloading of the thumbnail (if media type
 * is image) and full object.
 */
public final class DownloadTask implements ResultCallback, DoneCallback {

    private Message request;

    /**
     * The expiration time taken from the config at construction.
     */
    private final long timeout;

    private boolean flag;

    /**
     * Used to submit the requests.
     */
    private final ChatDatabase callback;
    private final ChatId config;
    private final long createdAt;

    /**
     * Creates a DownloadTask using the supplied parameters.
     *
     * @param request  download information.
     * @param config   download information.
     * @param flag     flag passed on when the request is started.
     * @param callback callback instance.
     */
    public DownloadTask(Message request, ChatId config,
                        boolean flag,
                        ChatDatabase callback,
                        long createdAt) {

        this.request = request;
        this.config = config;
        // This copies expiresAt once. onComplete reads config.expiresAt again, so a later change
        // reaches the MediaInfo but not this field.
        this.timeout = config.expiresAt;
        this.flag = flag;
        this.callback = callback;
        this.createdAt = createdAt;
    }

    /**
     * Attaches new media information to the request and submits it.
     */
    public final void onComplete() {

        long expirationTimeInSecs =
                config.expiresAt;
        {
            // This replaces any earlier media info. localPath takes config.chatName, which after a
            // successful decryption is the plain file path.
            this.request.mediaInfo =
                    new MediaInfo(this.request,
                            expirationTimeInSecs, false);
            ((MediaInfo) this.request.mediaInfo).localPath = config.chatName;
            ResultHandler sah = new ResultHandler(this);
            callback.updateStatus(this.request, true, sah);
        }

    }

    /**
     * If decryption is enabled, submits the result together with the
     * thumbnail path of the request.
     */
    public final void onSuccess(String errorCondition) {
        // When decryption is disabled, nothing further runs on this path and reportResult is never
        // reached.
        if (MediaInfo.isDecryptEnabled()) {

            callback.copyBackup(this.request.key,
                    errorCondition,
                    FileCache.thumbPath(this.request.key),
                    new RetryHandler(this));
        }
    }

    /**
     * Called on failure. Invokes reportResult.
     */
    public final void onFailure(String errorCondition) {
        // A failure still starts the request.
        reportResult();
    }

    /**
     * Starts the request through the main controller.
     */
    private void reportResult() {
        {
            MainController.getInstance()
                    .startRequest(this.request, this.flag);
        }
    }

    static Message getRequest(DownloadTask task) {
        return task.request;
    }

    static ChatId getConfig(DownloadTask task) {
        return task.config;
    }

    /**
     * These static accessors let the helper callbacks reach private state and reportResult.
     */
    static void reportResultFor(DownloadTask task) {
        task.reportResult();
    }
}
