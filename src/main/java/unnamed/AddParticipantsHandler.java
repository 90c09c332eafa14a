/*
 * Handles the reply to an "add" participants request. The reply node goes to
 * StanzaProcessor.delegateParticipantErrors with two fresh tables. The second table is reported to
 * the group listener under the reply id, and then the optional completion callback runs.
 */
package unnamed;

import java.util.Hashtable;

final class AddParticipantsHandler extends IqResultHandler {
    private final StanzaProcessor client;
    private final Runnable onComplete;
    private final ErrorCallback callback;

    AddParticipantsHandler(StanzaProcessor client, Runnable onComplete, ErrorCallback callback) {
        this.client = client;
        this.onComplete = onComplete;
        this.callback = callback;
    }

    public void onResult(StanzaNode node, String id) {
        Hashtable added = new Hashtable();
        Hashtable purged = new Hashtable();
        StanzaProcessor.delegateParticipantErrors(this.client, node, added, purged, "add");
        StanzaProcessor.getGroupListener(client).onParticipantsAdded(id, purged);
        if (onComplete != null) onComplete.run();
    }

    public void onError(int errorCode) {
        // A null callback means the error code is not passed on anywhere.
        if (callback != null) callback.onError(errorCode);
    }
}
