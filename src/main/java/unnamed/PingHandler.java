package unnamed;

/**
 * The answer to a ping the client sent.
 */
final class PingHandler extends IqResultHandler {

    private final StanzaProcessor session;
    private final Runnable onPong;

    PingHandler(StanzaProcessor session, Runnable onPong) {
        this.session = session;
        this.onPong = onPong;
    }

    public void onResult(StanzaNode node, String id) {
        if (onPong != null) {
            onPong.run();
        }
    }
}
