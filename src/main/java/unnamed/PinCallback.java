/*
 * Hands the raw content bytes of a pin element, expected as the reply's child at index 0, to the
 * optional DataCallback; int errors go to the optional ErrorCallback.
 */
package unnamed;

final class PinCallback extends IqResultHandler {

    private final StanzaProcessor session;
    private final DataCallback pinHandler;
    private final ErrorCallback progress;

    PinCallback(final StanzaProcessor session, final DataCallback pinHandler,
                final ErrorCallback progress) {
        this.session = session;
        this.pinHandler = pinHandler;
        this.progress = progress;
    }

    public void onResult(final StanzaNode stanza, final String id) throws
        ProtocolException {
        // With no handler the reply is not inspected at all, so its shape is never checked.
        if (pinHandler != null) {
            StanzaNode pinStanza = stanza.getChild(0);
            StanzaNode.requireTag(pinStanza, "pin");
            pinHandler.onData(pinStanza.content);
        }
    }

    public void onError(int percent) {
        if (progress != null) {
            progress.onError(percent);
        }
    }
}
