/*
 * Streams a participant list reply to the event listener, with one call per user child of list
 * giving its jid and id, followed by onListEnd. An error is reported with a null JID and is also
 * followed by onListEnd. A reply without a list element produces no calls.
 */
package unnamed;

import java.util.Vector;

final class ParticipantListHandler extends IqResultHandler {
    private final StanzaProcessor client;

    ParticipantListHandler(StanzaProcessor client) {
        this.client = client;
    }

    public int getType() {
        return 2;
    }

    public void onResult(StanzaNode node, String id) {
        StanzaNode listNode = node.getChild("list");
        if (listNode != null) {
            Vector users = listNode.getChildren("user");
            for (int i = 0; i < users.size(); i++) {
                StanzaNode userNode = (StanzaNode) users.elementAt(i);
                String jid = userNode.getAttribute("jid", null);
                String userId = userNode.getAttribute("id", null);
                StanzaProcessor.getEventListener(client).onParticipant(jid, userId);
            }
            StanzaProcessor.getEventListener(client).onListEnd();
        }
    }

    public void onError(int errorCode) {
        StanzaProcessor.getEventListener(client).onJidError(null, errorCode);
        StanzaProcessor.getEventListener(client).onListEnd();
    }
}
