/*
 * Processes a prekey fetch reply. Each user node in list carries either an error with a numeric
 * code, or key material stored as a session through the retry handler. A final pass over the
 * requested JIDs deletes sessions for those the reply never mentioned and records error codes.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class PreKeyGetCallback extends IqResultHandler {

	private final String[] jids;
	private final StanzaProcessor engine;

	PreKeyGetCallback(StanzaProcessor engine, String[] jids) {
		this.engine = engine;
		this.jids = jids;
	}

	public final void onResult(StanzaNode node, String msgId)
			throws ProtocolException {

		StanzaNode list = StanzaNode.nonNull(node.child("list"));
		Vector ok = new Vector(jids.length);
		Hashtable errorCodes = new Hashtable(jids.length);

		if (list.children != null) for (int i = 0; i < list.children.length; ++i) {
			StanzaNode n = list.children[i];
			String jid;

			// A user without jid aborts the whole reply; sessions already stored stay stored and
			// the final pass does not run.
			if ((jid = n.getAttribute("jid", null)) == null)
				throw new ProtocolException("missing jid on user node");

			if (n.child("error") != null) {
				Integer code = null;
				// the code attribute is read from the error child node
				String codeStr = n.child("error").getAttributeValue("code");

				try {
					code = new Integer(Integer.parseInt(codeStr));
				} catch (NumberFormatException ex) {
					throw new ProtocolException(
						"error node should have numeric code " + "attribute: " +
							codeStr);
				}

				// Adding an errored JID to ok keeps its session from being deleted below; only its
				// code is recorded.
				ok.addElement(jid);
				errorCodes.put(jid, code);
				continue;
			}

			StanzaNode identity = StanzaNode.nonNull(n.child("identity"));
			StanzaNode reg = StanzaNode.nonNull(n.child("registration"));
			StanzaNode type = StanzaNode.nonNull(n.child("type"));
			SignedPreKey preKey = null;
			SignedPreKey signedPreKey = null;

			if (type.content == null || type.content.length != 1)
				throw new ProtocolException("type node should contain exactly 1 byte");

			StanzaNode key;

			// The one-time key is optional and built without a signature, while skey below is
			// required and signed.
			if ((key = n.child("key")) != null) {
				StanzaNode id = StanzaNode.nonNull(key.child("id"));
				StanzaNode value = StanzaNode.nonNull(key.child("value"));

				preKey = new SignedPreKey(id.content, value.content, null);
			}

			StanzaNode skey = StanzaNode.nonNull(n.child("skey"));

			StanzaNode id = StanzaNode.nonNull(skey.child("id"));
			StanzaNode value = StanzaNode.nonNull(skey.child("value"));
			StanzaNode sig = StanzaNode.nonNull(skey.child("signature"));

			signedPreKey =
				new SignedPreKey(id.content, value.content, sig.content);

			RetryHandler2 retry =
				StanzaProcessor.getRetryHandler(engine);

			retry.storeSession(jid, identity.content, reg.content,
				type.content[0], preKey, signedPreKey);

			ok.addElement(jid);
		}

		// Example: request [a, b, c]; reply stores a, reports b with code 404, omits c; then b
		// gets recordErrorCode(b, 404) and c gets deleteSession. Unrequested JIDs in the reply are
		// still stored.
		for (int i = 0; i < jids.length; ++i) {
			if (!ok.contains(jids[i]))
				StanzaProcessor.getRetryHandler(engine).deleteSession(jids[i]);

			if (errorCodes.containsKey(jids[i]))
				StanzaProcessor.getRetryHandler(engine).recordErrorCode(
					jids[i], (Integer) errorCodes.get(jids[i]));
		}
	}
}
