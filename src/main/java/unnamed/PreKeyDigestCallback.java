/*
 * Parses a key digest reply and stores it through the retry handler: registration (4 bytes), type
 * (1), signed key id (3), each prekey id in list (3 each) and hash (20). Errors 404 and 503 map to
 * onNotFound and onServiceUnavailable; other codes are ignored.
 */
package unnamed;

final class PreKeyDigestCallback extends IqResultHandler {

	private final StanzaProcessor engine;

	PreKeyDigestCallback(StanzaProcessor engine) {
		this.engine = engine;
	}

	public final void onResult(StanzaNode node, String msgId)
			throws ProtocolException {

		StanzaNode digest = StanzaNode.nonNull(node.child("digest"));
		StanzaNode reg = StanzaNode.nonNull(digest.child("registration"));
		StanzaNode type = StanzaNode.nonNull(digest.child("type"));
		StanzaNode skey = StanzaNode.nonNull(digest.child("skey"));
		StanzaNode id = StanzaNode.nonNull(skey.child("id"));
		StanzaNode prekeys = StanzaNode.nonNull(digest.child("list"));
		StanzaNode hash = StanzaNode.nonNull(digest.child("hash"));
		// A list node with no children gives a zero-length array.
		int size = prekeys.children != null ? prekeys.children.length : 0;
		byte[] list[] = new byte[size][];

		for (int i = 0; i < size; ++i) {
			// Each list entry is checked against the id tag before its 3 bytes are read.
			StanzaNode.checkTag(prekeys.children[i], "id");

			list[i] = StanzaNode.getFixedBytes(prekeys.children[i], 3);
		}

		StanzaProcessor.getRetryHandler(engine).storeKeyDigest(
			StanzaNode.getFixedBytes(reg, 4),
			StanzaNode.getFixedBytes(type, 1)[0],
			StanzaNode.getFixedBytes(id, 3), list,
			StanzaNode.getFixedBytes(hash, 20));
	}

	public final void onError(int code) {
		if (code == 404) {
			StanzaProcessor.getRetryHandler(engine).onNotFound();

		} else if (code == 503)
			StanzaProcessor.getRetryHandler(engine)
				.onServiceUnavailable();
	}
}
