/*
 * Collects the id of every group child under the reply's groups element and converts each one to a
 * group JID with StanzaProcessor.toGroupJidStatic. It passes the list, in document order, to the
 * group listener and then runs the optional completion callback.
 */
package unnamed;

import java.util.Vector;

final class GroupsListHandler extends IqResultHandler {
    private final StanzaProcessor client;
    private final Runnable onComplete;
    private final ErrorCallback callback;

    GroupsListHandler(StanzaProcessor client, Runnable onComplete, ErrorCallback callback) {
        this.client = client;
        this.onComplete = onComplete;
        this.callback = callback;
    }

    public void onResult(StanzaNode node, String id) {
        Vector groups = new Vector();
        StanzaNode groupsNode = node.getChild("groups");
        // Without a groups element, the listener is still called, with an empty Vector, and the
        // completion callback still runs.
        if (groupsNode != null) {
            Vector groupNodes = groupsNode.getChildren("group");
            for (int i = 0; i < groupNodes.size(); i++) {
                StanzaNode groupNode = (StanzaNode) groupNodes.elementAt(i);
                String groupId = groupNode.getAttribute("id", null);
                groups.addElement(StanzaProcessor.toGroupJidStatic(client, groupId));
            }
        }
        StanzaProcessor.getGroupListener(client).onGroupsList(groups);
        if (onComplete != null) onComplete.run();
    }

    public void onError(int errorCode) {
        if (callback != null) callback.onError(errorCode);
    }
}
