package unnamed;

import java.util.Vector;

/**
 * The answer to a request for the picture ids of users: each user's picture id goes to
 * the event listener.
 */
final class PictureIdListHandler extends IqResultHandler {

    private final StanzaProcessor client;

    PictureIdListHandler(StanzaProcessor client) {
        this.client = client;
    }

    public void onResult(StanzaNode node, String id) throws ProtocolException {
        StanzaNode listNode = node.getChild("list");
        if (listNode == null) {
            return;
        }
        Vector users = listNode.getChildren("user");
        for (int i = 0; i < users.size(); i++) {
            StanzaNode user = (StanzaNode) users.elementAt(i);
            String jid = user.getAttributeValue("jid");
            if (jid != null) {
                StanzaProcessor.getEventListener(client).onPictureInfo(jid, user.getAttributeValue("id"), null, null);
            }
        }
    }
}
