/*
 * Handles a reply by asking the event listener obtained from the session to enable presence for
 * the first address given at construction, without reading the reply.
 */
package unnamed;

final class AddressCallback extends IqResultHandler {

    private final StanzaProcessor session;
    private final String address;
    private final String address2;

    AddressCallback(final StanzaProcessor session, String address, String address2) {
        this.session = session;
        this.address = address;
        this.address2 = address2;
    }

    public void onResult(final StanzaNode stanza, final String id) {
        StanzaProcessor.getEventListener(session).enablePresence(address);
    }
}
