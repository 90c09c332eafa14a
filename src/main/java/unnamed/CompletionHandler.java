/*
 * Turns a request's outcome into one of two optional callbacks: success runs onComplete without
 * reading the reply node, and failure hands the error code to the ErrorCallback.
 */
package unnamed;

final class CompletionHandler extends IqResultHandler {
    private final StanzaProcessor client;
    private final Runnable onComplete;
    private final ErrorCallback callback;

    CompletionHandler(StanzaProcessor client, Runnable onComplete, ErrorCallback callback) {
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
