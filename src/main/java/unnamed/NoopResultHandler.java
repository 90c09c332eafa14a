/*
 * Discards any successful reply; the stored client is never read.
 */
package unnamed;

final class NoopResultHandler extends IqResultHandler {
    private final StanzaProcessor client;

    NoopResultHandler(StanzaProcessor client) {
        this.client = client;
    }

    public void onResult(StanzaNode node, String id) {
    }
}
