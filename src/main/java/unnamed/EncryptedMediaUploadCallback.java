/*
 * Reads url and ip from the required encr_media child of an encrypted media upload reply and
 * passes them to the listener with 0 as the third argument. Error codes go to onMediaProgress, and
 * a null listener makes both paths do nothing.
 */
package unnamed;

final class EncryptedMediaUploadCallback extends IqResultHandler {

	private final MediaUploadListener listener;
	private final StanzaProcessor engine;

	EncryptedMediaUploadCallback(StanzaProcessor engine,
			MediaUploadListener listener) {
		this.engine = engine;
		this.listener = listener;
	}

	public final void onResult(StanzaNode node, String msgId)
			throws ProtocolException {

		StanzaNode n = StanzaNode.nonNull(node.child("encr_media"));
		String url = n.getAttributeValue("url");
		String ip = n.getAttribute("ip", null);

		if (listener != null)
			listener.onFailure(url, ip, 0);
	}

	public final void onError(int code) {
		if (listener != null)
			listener.onMediaProgress(code);
	}
}
