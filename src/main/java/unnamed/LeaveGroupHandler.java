/*
 * Handles a leave reply. The ids of the group children under leave are gathered through
 * StanzaProcessor.delegateAttributes, and the group listener is told once, only if at least one id
 * was found. The completion callback runs on every successful reply, even when the reply has no
 * leave element.
 */
package unnamed;

import java.util.Vector;

final class LeaveGroupHandler extends IqResultHandler {
    private final StanzaProcessor client;
    private final Runnable onComplete;
    private final ErrorCallback callback;

    LeaveGroupHandler(StanzaProcessor client, Runnable onComplete, ErrorCallback callback) {
        this.client = client;
        this.onComplete = onComplete;
        this.callback = callback;
    }

    public void onResult(StanzaNode node, String id) {
        StanzaNode leaveNode = node.getChild("leave");
        if (leaveNode != null) {
            Vector groups = new Vector();
            StanzaProcessor.delegateAttributes(this.client, leaveNode, groups, "group", "id");
            if (groups.size() > 0) {
                StanzaProcessor.getGroupListener(client).onGroupLeft();
            }
        }
        if (onComplete != null) onComplete.run();
    }

    public void onError(int errorCode) {
        if (callback != null) callback.onError(errorCode);
    }
}
