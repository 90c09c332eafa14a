/*
 * Handles a status reply for a batch of JIDs. Each user child under status is reported as an
 * update, a denial or a failure, and is removed from the shared pendingJids table. JIDs still left
 * in that table afterwards are reported as failed, and onStatusComplete(null) closes the batch. On
 * an error, only onStatusComplete is called, with the code boxed in an Integer.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

final class StatusResultHandler extends IqResultHandler {
    private final StanzaProcessor client;
    /**
     * The caller's table itself is changed: each answered JID is removed from it, so afterwards it
     * holds only JIDs left unanswered.
     */
    private final Hashtable pendingJids;

    StatusResultHandler(StanzaProcessor client, Hashtable pendingJids) {
        this.client = client;
        this.pendingJids = pendingJids;
    }

    public int getType() {
        return 3;
    }

    public void onResult(StanzaNode node, String id) throws ProtocolException {
        StanzaNode statusNode = node.getChild("status");
        if (statusNode != null && statusNode.children != null) {
            for (int i = 0; i < statusNode.children.length; i++) {
                StanzaNode userNode = statusNode.children[i];
                StanzaNode.requireTag(userNode, "user");
                String jid = userNode.getAttribute("jid", null);
                String tStr = userNode.getAttribute("t", null);
                long timestamp;
                try {
                    // Converts seconds to milliseconds: "12" gives 12000, and a missing t gives 0.
                    timestamp = 1000L * (tStr == null ? 0L : Long.parseLong(tStr));
                } catch (NumberFormatException nfe) {
                    timestamp = 0L;
                }
                String code = userNode.getAttribute("code", null);
                String type = userNode.getAttribute("type", null);
                String status = userNode.getContent();
                pendingJids.remove(jid);
                if (type == null || !type.equals("fail")) {
                    StanzaProcessor.getEventListener(client).onStatusUpdate(jid, timestamp, status);
                } else if ("401".equals(code) || "403".equals(code) || "404".equals(code)) {
                    StanzaProcessor.getEventListener(client).onStatusDenied(jid);
                } else {
                    StanzaProcessor.getEventListener(client).onStatusFailed(jid);
                }
            }
        }
        // JIDs that got no answer in the reply count as failed
        for (Enumeration keys = pendingJids.keys(); keys.hasMoreElements();) {
            String jid = (String) keys.nextElement();
            StanzaProcessor.getEventListener(client).onStatusFailed(jid);
        }
        StanzaProcessor.getEventListener(client).onStatusComplete(null);
    }

    public void onError(int errorCode) {
        StanzaProcessor.getEventListener(client).onStatusComplete(new Integer(errorCode));
    }
}
