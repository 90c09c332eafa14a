/*
 * Requires the reply's child at index 0 to be tagged normalize, reads its result attribute and
 * hands that string to the optional GroupListener2 as a success. Int errors go to the optional
 * ErrorCallback. A null sink or callback drops that outcome.
 */
package unnamed;

final class NormalizeCallback extends IqResultHandler {

    private final StanzaProcessor session;
    private final GroupListener2 resultSink;
    private final ErrorCallback progress;

    NormalizeCallback(final StanzaProcessor session,
                      final GroupListener2 resultSink,
                      final ErrorCallback progress) {
        this.session = session;
        this.resultSink = resultSink;
        this.progress = progress;
    }

    public void onResult(final StanzaNode stanza, final String id)
        throws ProtocolException {
        StanzaNode normalizeStanza = stanza.getChild(0);
        StanzaNode.requireTag(normalizeStanza, "normalize");
        String address = normalizeStanza.getAttribute("result", null);
        if (resultSink != null) {
            resultSink.onSuccess(address);
        }
    }

    public void onError(int percent) {
        if (progress != null) {
            progress.onError(percent);
        }
    }
}
