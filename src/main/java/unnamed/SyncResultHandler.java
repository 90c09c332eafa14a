/*
 * Parses a sync reply for one group into one flat array of participants. The children of the sync
 * element are in, out or invalid groups of user nodes. A first pass counts their users to size the
 * array, and a second pass fills it in order with each user's jid, content and a direction code.
 * The array goes to the event listener with the stored group JID and request id, and a reply
 * marked last also reports its version and wait time. Errors come either as a bare code or as an
 * error node with an optional backoff.
 */
package unnamed;

final class SyncResultHandler extends IqResultHandler {
    private final StanzaProcessor client;
    private final String groupJid;
    private final int requestId;

    SyncResultHandler(StanzaProcessor client, String groupJid, int requestId) {
        this.client = client;
        this.groupJid = groupJid;
        this.requestId = requestId;
    }

    public void onResult(StanzaNode node, String id) throws ProtocolException {
        StanzaNode syncNode = node.getChild("sync");
        // A reply without a sync element produces no listener call.
        if (syncNode == null) return;
        StanzaNode[] children = syncNode.children;
        int count = (children == null) ? 0 : children.length;
        int totalParticipants = 0;
        for (int i = 0; i < count; i++) {
            if (children[i].children != null) totalParticipants += children[i].children.length;
        }
        GroupParticipant[] participants = new GroupParticipant[totalParticipants];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            // parseParticipants returns how many slots it filled, which moves the offset to where
            // the next group's users start.
            offset += parseParticipants(participants, offset, children[i]);
        }
        notifyParticipants(syncNode, participants);
    }

    private static int parseParticipants(GroupParticipant[] out, int offset, StanzaNode parent)
            throws ProtocolException {
        StanzaNode[] children = parent.children;
        if (children == null) return 0;
        // 0 = in, 1 = out, 2 = invalid
        int direction;
        // A group tagged neither in nor out must pass the invalid tag check.
        if (StanzaNode.isTag(parent, "in")) {
            direction = 0;
        } else if (StanzaNode.isTag(parent, "out")) {
            direction = 1;
        } else {
            StanzaNode.requireTag(parent, "invalid");
            direction = 2;
        }
        int count = 0;
        for (int i = 0; i < children.length; i++) {
            StanzaNode userNode = children[i];
            StanzaNode.requireTag(userNode, "user");
            GroupParticipant p = new GroupParticipant();
            p.jid = userNode.getAttribute("jid", null);
            p.code = userNode.getContent();
            p.state = direction;
            out[offset + i] = p;
            count++;
        }
        return count;
    }

    private void notifyParticipants(StanzaNode syncNode, GroupParticipant[] participants) {
        StanzaProcessor.getEventListener(client).onParticipantsUpdated(groupJid, requestId, participants);
        if ("true".equals(syncNode.getAttribute("last", null))) {
            String version = syncNode.getAttribute("version", null);
            String waitStr = syncNode.getAttribute("wait", null);
            long waitMs = -1L;
            // Wait is given in seconds, so "30" becomes 30000; without a wait attribute, the value
            // stays -1.
            if (waitStr != null) waitMs = Long.parseLong(waitStr) * 1000L;
            StanzaProcessor.getEventListener(client).onRetryAfter(version, waitMs);
        }
    }

    public void onError(int errorCode) {
        // This path reports a backoff of 0, while onErrorNode uses -1 when no backoff attribute is
        // present.
        StanzaProcessor.getEventListener(client).onSyncError(groupJid, requestId, errorCode, 0L);
    }

    public void onErrorNode(StanzaNode errorNode) {
        StanzaNode errorChild = errorNode.getChild("error");
        int code = 0;
        long backoffMs = -1L;
        if (errorChild != null) {
            String codeStr = errorChild.getAttribute("code", null);
            if (codeStr != null) code = Integer.parseInt(codeStr);
            String backoffStr = errorChild.getAttribute("backoff", null);
            if (backoffStr != null) backoffMs = Long.parseLong(backoffStr) * 1000L;
        }
        StanzaProcessor.getEventListener(client).onSyncError(groupJid, requestId, code, backoffMs);
    }
}
