/*
 * Forwards a request's outcome to the client's retry handler: on success it passes the byte array
 * given at construction, and on error it passes the error code.
 */
package unnamed;

final class BinaryMessageHandler extends IqResultHandler {
    private final StanzaProcessor client;
    private final byte[] data;

    BinaryMessageHandler(StanzaProcessor client, byte[] data) {
        this.client = client;
        this.data = data;
    }

    public void onResult(StanzaNode node, String id) {
        StanzaProcessor.getRetryHandler(client).onData(this.data);
    }

    public void onError(int errorCode) {
        StanzaProcessor.getRetryHandler(client).onFailure(errorCode);
    }
}
