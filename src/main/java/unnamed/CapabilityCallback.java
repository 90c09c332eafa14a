/*
 * Builds a map from each requested JID to a Vector of StanzaAttribute pairs taken from a
 * capability reply and hands it to the engine's event listener. Exceptions and error codes are
 * ignored, so the listener is called only from onResult.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class CapabilityCallback extends IqResultHandler {

	private final String[] jids;
	private final StanzaProcessor engine;

	CapabilityCallback(StanzaProcessor engine, String[] jids) {
		this.engine = engine;
		this.jids = jids;
	}

	public final void onResult(StanzaNode node, String msgId)
			throws ProtocolException {

		Hashtable ret = new Hashtable(jids.length);

		// Each requested JID gets an entry up front, so users the reply leaves out still appear,
		// with an empty Vector.
		for (int i = 0; i < jids.length; ++i)
			ret.put(jids[i], new Vector());

		// User entries come from the reply's first child; if it is missing or has no children,
		// every JID is reported empty.
		StanzaNode list = node.child(0);

		if (list != null && list.children != null && list.children.length > 0)
			for (int i = 0; i < list.children.length; ++i) {
				StanzaNode n = list.children[i];
				String jid;

				StanzaNode.checkTag(n, "user");
				jid = n.getAttributeValue("jid");

				// Users that were not requested are skipped; each child of a matching user adds
				// one pair of its tag and value attribute.
				if (ret.containsKey(jid)) {
					Vector v = (Vector) ret.get(jid);

					for (int j = 0; n.children != null && j < n.children.length; ++j) {
						String name = n.children[j].tag;
						String value = n.children[j].getAttributeValue("value");

						v.addElement(new StanzaAttribute(name, value));
					}
				}
			}

		StanzaProcessor.getEventListener(engine).onCapabilities(ret);
	}

	public final void onException(Exception ex) { /* purposely ignore */ }
	public final void onErrorCode(int code) { /* purposely ignore */ }
}
