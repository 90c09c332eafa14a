/*
 * Relays a reply to whichever optional callbacks were supplied: a result runs the task, an int
 * error goes to the ErrorCallback, and an exception goes to the ProgressCallback. When the
 * matching target is null, that outcome is dropped silently.
 */
package unnamed;

final class ErrorAwareCallback extends IqResultHandler {

    private final StanzaProcessor session;
    private final Runnable task;
    private final ErrorCallback progress;
    private final ProgressCallback errorListener;

    ErrorAwareCallback(final StanzaProcessor session, final Runnable task,
                       final ErrorCallback progress,
                       final ProgressCallback errorListener) {
        this.session = session;
        this.task = task;
        this.progress = progress;
        this.errorListener = errorListener;
    }

    public void onResult(final StanzaNode stanza, final String id) {
        if (task != null) {
            task.run();
        }
    }

    public void onError(int percent) {
        if (progress != null) {
            progress.onError(percent);
        }
    }

    public void onError(Exception e) {
        if (errorListener != null) {
            errorListener.onError(e);
        }
    }
}
