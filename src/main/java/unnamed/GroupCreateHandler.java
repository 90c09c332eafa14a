/*
 * Handles the reply to a group creation request. onResult requires a group element as the reply's
 * first child and turns its id into a group JID through StanzaProcessor.toGroupJidStatic. It
 * passes the reply to delegateParticipantErrors, then tells the group listener about the new group
 * and its creator before handing the JID to the optional GroupListener2. Errors arrive through
 * onErrorResponse together with the server's error text.
 */
package unnamed;

import java.util.Hashtable;

final class GroupCreateHandler extends IqResultHandler {
    private final StanzaProcessor client;
    private final GroupListener2 listener;
    private final ErrorCallback callback;

    GroupCreateHandler(StanzaProcessor client, GroupListener2 listener, ErrorCallback callback) {
        this.client = client;
        this.listener = listener;
        this.callback = callback;
    }

    public void onResult(StanzaNode node, String id) throws ProtocolException {
        StanzaNode groupNode = node.getChildAt(0);
        StanzaNode.requireTag(groupNode, "group");
        String groupId = groupNode.getAttribute("id", null);
        String jid = StanzaProcessor.toGroupJidStatic(client, groupId);
        String creator = groupNode.getAttribute("creator", null);
        String creationStr = groupNode.getAttribute("creation", null);
        // A missing or non-numeric creation attribute gives 0; Long.parseLong throws
        // NumberFormatException for null too, so the one catch covers both cases.
        long creation = 0L;
        try {
            creation = Long.parseLong(creationStr);
        } catch (NumberFormatException nfe) {
            creation = 0L;
        }
        String subject = groupNode.getAttribute("subject", null);
        String sTStr = groupNode.getAttribute("s_t", null);
        long sT = 0L;
        try {
            sT = Long.parseLong(sTStr);
        } catch (NumberFormatException nfe) {
            sT = 0L;
        }
        String sO = groupNode.getAttribute("s_o", null);
        String type = groupNode.getAttribute("type", null);
        Hashtable participants = new Hashtable();
        Hashtable errors = new Hashtable();
        StanzaProcessor.delegateParticipantErrors(this.client, node, participants, errors, "group");
        StanzaProcessor.getGroupListener(client).onGroupCreated(jid, creator);
        // This comes after onGroupCreated, so the group listener already knows the group when the
        // caller receives its JID.
        if (this.listener != null) {
            this.listener.onSuccess(jid);
        }
    }

    public void onErrorResponse(int errorCode, String errorText) {
        if (this.callback != null) {
            // an internal server error is reported with a negative code
            if (errorCode == 500 && errorText != null && errorText.equals("internal-server-error")) {
                errorCode = -500;
            }
            this.callback.onError(errorCode);
        }
    }
}
