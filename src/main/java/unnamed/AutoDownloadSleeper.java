package unnamed;

/**
 * This class delays the start of automatic downloads.
 */
final class AutoDownloadSleeper extends SafeThread {

    /**
     * The owning media download manager.
     */
    private final MediaDownloadManager owner;

    /**
     * Construct an instance of the class with specified media download manager.
     *
     * @param mediaDownloadManager instance of media download manager.
     */
    public AutoDownloadSleeper(MediaDownloadManager mediaDownloadManager) {
        // This runs on its own thread, so the 8 second wait below does not block whoever started
        // it.
        super("auto download sleeper");
        owner = mediaDownloadManager;
    }

    /**
     * Sleeps for a short time, then kicks the media download manager.
     */
    @Override
    public final void execute() {
        try {
            // This is 8000 ms, or 8 seconds. If the sleep is interrupted, the exception is
            // swallowed and the kick still happens, just earlier.
            Thread.sleep(8000L);
        } catch (Exception e) {
            // Not expected to happen
        }

        /**
         * Let the media download manager carry on the queued tasks.
         */
        MediaDownloadManager.kickPending(owner);
    }
}
