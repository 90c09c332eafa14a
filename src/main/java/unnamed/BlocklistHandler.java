/*
 * Reads a blocklist reply of the form query/list/item and streams it to the event listener as a
 * start call, one call per blocked JID, and an end call. A 404 error becomes the same start and
 * end pair with nothing between, so the listener sees an empty list. Other errors produce no
 * calls.
 */
package unnamed;

final class BlocklistHandler extends IqResultHandler {
    private final StanzaProcessor client;

    BlocklistHandler(StanzaProcessor client) {
        this.client = client;
    }

    public void onResult(StanzaNode node, String id) throws ProtocolException {
        // If the tag checks reject the node, that happens before onBlocklistStart, so a malformed
        // reply reaches the listener not at all.
        StanzaNode queryNode = node.getChildAt(0);
        StanzaNode.requireTag(queryNode, "query");
        StanzaNode listNode = queryNode.getChildAt(0);
        StanzaNode.requireTag(listNode, "list");
        StanzaProcessor.getEventListener(client).onBlocklistStart();
        if (listNode.children != null) {
            for (int i = 0; i < listNode.children.length; i++) {
                StanzaNode itemNode = listNode.children[i];
                StanzaNode.requireTag(itemNode, "item");
                // Only items of type "jid" that carry a value are reported; other items are
                // skipped but must still be tagged item.
                if ("jid".equals(itemNode.getAttribute("type", null))) {
                    String jid = itemNode.getAttribute("value", null);
                    if (jid != null) {
                        StanzaProcessor.getEventListener(client).onBlockedJid(jid);
                    }
                }
            }
        }
        StanzaProcessor.getEventListener(client).onBlocklistEnd();
    }

    public void onError(int errorCode) {
        // no list on the server means an empty list
        if (errorCode == 404) {
            StanzaProcessor.getEventListener(client).onBlocklistStart();
            StanzaProcessor.getEventListener(client).onBlocklistEnd();
        }
    }
}
