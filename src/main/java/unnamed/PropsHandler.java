/*
 * Reads a props reply into a version number and a table of prop names to values, then hands both
 * to the event listener's onProps. A reply without a props element produces no call.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class PropsHandler extends IqResultHandler {
    private final StanzaProcessor client;

    PropsHandler(StanzaProcessor client) {
        this.client = client;
    }

    public void onResult(StanzaNode node, String id) {
        StanzaNode propsNode = node.getChild("props");
        if (propsNode != null) {
            String versionStr = propsNode.getAttribute("version", null);
            int version;
            try {
                // A missing or non-numeric version becomes 0.
                version = Integer.parseInt(versionStr);
            } catch (NumberFormatException nfe) {
                version = 0;
            }
            Vector props = propsNode.getChildren("prop");
            Hashtable result = new Hashtable();
            for (int i = 0; i < props.size(); i++) {
                StanzaNode propNode = (StanzaNode) props.elementAt(i);
                String key = propNode.getAttribute("name", null);
                String value = propNode.getAttribute("value", null);
                // When a name repeats, the last value wins, because Hashtable.put replaces the
                // earlier entry.
                result.put(key, value);
            }
            StanzaProcessor.getEventListener(client).onProps(version, result);
        }
    }
}
