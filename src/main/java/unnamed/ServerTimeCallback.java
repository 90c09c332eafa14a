/*
 * Stores the server time from a reply's t attribute in the event listener obtained from the
 * session, then runs the optional task; an error reply stores zero instead.
 */
package unnamed;

final class ServerTimeCallback extends IqResultHandler {

    private final StanzaProcessor session;
    private final Runnable task;

    ServerTimeCallback(final StanzaProcessor session, final Runnable task) {
        this.session = session;
        this.task = task;
    }

    public void onResult(final StanzaNode stanza, final String id) {
        // Zero is kept when getAttribute yields null or a string that is not a long, such as
        // "12a".
        long ms = 0;
        String s = stanza.getAttribute("t", null);
        if (s != null) {
            try {
                ms = Long.parseLong(s);
            } catch (NumberFormatException e) {
            }
        }
        StanzaProcessor.getEventListener(session).setServerTime(ms);
        if (task != null) {
            task.run();
        }
    }

    public void onErrorNode(final StanzaNode stanza) {
        StanzaProcessor.getEventListener(session).setServerTime(
            0);
    }
}
