/*
 * Handles the reply to saving privacy settings. It builds a table from each category's name to its
 * value and passes the table to onPrivacySaved. Children of privacy must all be category nodes,
 * and error replies produce no call.
 */
package unnamed;

import java.util.Hashtable;

final class PrivacySetHandler extends IqResultHandler {
    private final StanzaProcessor client;

    PrivacySetHandler(StanzaProcessor client) {
        this.client = client;
    }

    public void onResult(StanzaNode node, String id) throws ProtocolException {
        StanzaNode privacyNode = node.getChildAt(0);
        Hashtable result = new Hashtable();
        StanzaNode.requireTag(privacyNode, "privacy");
        if (privacyNode.children != null) {
            for (int i = 0; i < privacyNode.children.length; i++) {
                StanzaNode categoryNode = privacyNode.children[i];
                StanzaNode.requireTag(categoryNode, "category");
                String name = categoryNode.getAttribute("name", null);
                String value = categoryNode.getAttribute("value", null);
                // For an "error" value, the code attribute of the category's error child is stored
                // in its place; code "400" is stored as "400".
                if ("error".equals(value)) {
                    StanzaNode errorNode = categoryNode.getChildAt(0);
                    StanzaNode.requireTag(errorNode, "error");
                    value = errorNode.getAttribute("code", null);
                }
                result.put(name, value);
            }
        }
        StanzaProcessor.getEventListener(client).onPrivacySaved(result);
    }

    public void onError(int errorCode) {
    }
}
