/*
 * Parses a group info reply. The first child is passed through StanzaNode.unwrap, and its creator,
 * creation time and subject fields are read. StanzaProcessor.delegateParticipants collects the
 * participants, and all of it goes to the group listener under the reply id.
 */
package unnamed;

import java.util.Hashtable;

final class GroupInfoHandler extends IqResultHandler {
    private final StanzaProcessor client;

    GroupInfoHandler(StanzaProcessor client) {
        this.client = client;
    }

    public void onResult(StanzaNode node, String id) throws ProtocolException {
        StanzaNode groupNode = StanzaNode.unwrap(node.getChildAt(0));
        String creator = groupNode.getAttribute("creator", null);
        String creationStr = groupNode.getAttribute("creation", null);
        long creation = 0L;
        try {
            // The attribute is in seconds and is scaled to milliseconds, so "1700" becomes
            // 1700000. A missing or non-numeric value becomes 0.
            creation = Long.parseLong(creationStr) * 1000L;
        } catch (NumberFormatException nfe) {
            creation = 0L;
        }
        String subject = groupNode.getAttribute("subject", null);
        String sTStr = groupNode.getAttribute("s_t", null);
        long sT = 0L;
        try {
            sT = Long.parseLong(sTStr) * 1000L;
        } catch (NumberFormatException nfe) {
            sT = 0L;
        }
        String sO = groupNode.getAttribute("s_o", null);
        String type = groupNode.getAttribute("type", null);
        String location = groupNode.getAttribute("location", null);
        long ts = 0L;
        if (location != null && !location.equals("available")) {
            try {
                // Math.max keeps the result at zero or above, so "-5" gives 0 rather than -5000.
                ts = Math.max(0L, Long.parseLong(creationStr) * 1000L);
            } catch (NumberFormatException nfe) {
                ts = 0L;
            }
        }
        Hashtable participants = new Hashtable();
        StanzaProcessor.delegateParticipants(this.client, groupNode, participants);
        StanzaProcessor.getGroupListener(client).onGroupInfo(id, creator, creation, subject, sT, participants);
    }
}
