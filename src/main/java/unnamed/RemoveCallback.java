/*
 * Checks that the reply's child at index 0 is tagged remove, then calls onRemoved on the event
 * listener obtained from the session.
 */
package unnamed;

final class RemoveCallback extends IqResultHandler {

    private final StanzaProcessor session;

    RemoveCallback(final StanzaProcessor session) {
        this.session = session;
    }

    public void onResult(final StanzaNode stanza, final String id)
        throws ProtocolException {
        StanzaNode modifyStanza = stanza.getChild(0);
        StanzaNode.requireTag(modifyStanza, "remove");
        StanzaProcessor.getEventListener(session).onRemoved();
    }
}
