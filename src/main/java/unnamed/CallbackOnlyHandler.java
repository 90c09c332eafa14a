/*
 * Maps a request's outcome onto two optional callbacks: a result runs onComplete and an error
 * passes its code to the ErrorCallback. The reply content and the stored client are never read.
 */
package unnamed;

final class CallbackOnlyHandler extends IqResultHandler {
    private final StanzaProcessor client;
    private final Runnable onComplete;
    private final ErrorCallback callback;

    CallbackOnlyHandler(StanzaProcessor client, Runnable onComplete, ErrorCallback callback) {
        this.client = client;
        this.onComplete = onComplete;
        this.callback = callback;
    }

    public void onResult(StanzaNode node, String id) {
        if (onComplete != null) onComplete.run();
    }

    public void onError(int errorCode) {
        if (callback != null) callback.onError(errorCode);
    }
}
