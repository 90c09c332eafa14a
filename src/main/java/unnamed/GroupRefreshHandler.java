/*
 * Handles a group refresh reply. The node is passed to StanzaProcessor.delegateHandleLists with a
 * fresh Vector, the group listener is told the refresh finished, and the optional completion
 * callback runs last. Errors reach only the optional ErrorCallback.
 */
package unnamed;

import java.util.Vector;

final class GroupRefreshHandler extends IqResultHandler {
    private final StanzaProcessor client;
    private final Runnable onComplete;
    private final ErrorCallback callback;

    GroupRefreshHandler(StanzaProcessor client, Runnable onComplete, ErrorCallback callback) {
        this.client = client;
        this.onComplete = onComplete;
        this.callback = callback;
    }

    public void onResult(StanzaNode node, String id) {
        Vector groups = new Vector();
        StanzaProcessor.delegateHandleLists(this.client, node, groups);
        StanzaProcessor.getGroupListener(client).onGroupsRefreshed();
        if (onComplete != null) onComplete.run();
    }

    public void onError(int errorCode) {
        if (callback != null) callback.onError(errorCode);
    }
}
