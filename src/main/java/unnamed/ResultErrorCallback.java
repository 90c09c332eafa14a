/*
 * Reports success with the fixed text chosen at construction instead of anything read from the
 * reply. Int errors go to the optional ErrorCallback and exceptions to the optional
 * ProgressCallback. Each target may be null, and that outcome is then dropped.
 */
package unnamed;

final class ResultErrorCallback extends IqResultHandler {

    private final StanzaProcessor session;
    private final GroupListener2 resultSink;
    private final String resultText;
    private final ErrorCallback progress;
    private final ProgressCallback errorListener;

    ResultErrorCallback(final StanzaProcessor session,
                        final GroupListener2 resultSink,
                        final String resultText,
                        final ErrorCallback progress,
                        final ProgressCallback errorListener) {
        this.session = session;
        this.resultSink = resultSink;
        this.resultText = resultText;
        this.progress = progress;
        this.errorListener = errorListener;
    }

    public void onResult(final StanzaNode stanza, final String id) {
        if (resultSink != null) {
            // resultText is passed on as given, even when it is null.
            resultSink.onSuccess(resultText);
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
