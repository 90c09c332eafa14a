/*
 * Accepts a reply and discards it; onResult uses neither the stanza, the id nor the stored fields.
 */
package unnamed;

final class NoOpCallback extends IqResultHandler {

    private final StanzaProcessor session;
    private final boolean flag;

    NoOpCallback(final StanzaProcessor session, boolean flag) {
        this.session = session;
        this.flag = flag;
    }

    public void onResult(final StanzaNode stanza, final String id) {

    }
}
