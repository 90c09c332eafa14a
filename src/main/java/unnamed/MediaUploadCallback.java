/*
 * Handles a media upload reply in one of two ways. A media child yields url, ip and a resume
 * number for listener.onFailure, while a duplicate child with attributes is copied into a
 * MediaInfo2 for listener.onMediaInfo. Error codes go to onMediaProgress.
 */
package unnamed;

final class MediaUploadCallback extends IqResultHandler {

	private final MediaUploadListener listener;
	private final StanzaProcessor engine;

	MediaUploadCallback(StanzaProcessor engine, MediaUploadListener listener) {
		this.engine = engine;
		this.listener = listener;
	}

	public final void onResult(StanzaNode node, String msgId) {
		StanzaNode n;

		if ((n = node.child("media")) != null) {
			String url = n.getAttribute("url", null);
			String ip = n.getAttribute("ip", null);
			String reSpec = n.getAttribute("resume", null);
			int re = 0;

			// A missing or non-numeric resume attribute both give 0, e.g. resume="abc" passes 0.
			try {
				re = reSpec == null ? 0 : Integer.parseInt(reSpec);

			} catch (NumberFormatException ex) {
				re = 0;
			}

			if (listener != null)
				listener.onFailure(url, ip, re);

		} else if ((n = node.child("duplicate")) != null &&
				n.attributes != null) {

			MediaInfo2 info = new MediaInfo2();

			// Known keys are matched one by one and others ignored; a size or duration that fails
			// to parse leaves that field at its default.
			for (int i = 0; i < n.attributes.length; ++i) {
				if ("type".equals(n.attributes[i].key))
					info.kind =
						Message.mediaTypeFromString(n.attributes[i].value);
				else if ("mimetype".equals(n.attributes[i].key))
					info.url = n.attributes[i].value;
				else if ("url".equals(n.attributes[i].key))
					info.hash = n.attributes[i].value;
				else if ("size".equals(n.attributes[i].key))
					try { info.fileSize =
						Long.parseLong(n.attributes[i].value); } catch (NumberFormatException ex) { }
				else if ("duration".equals(n.attributes[i].key))
					try { info.height =
						Integer.parseInt(n.attributes[i].value); } catch (NumberFormatException ex) { }
			}

			if (listener != null)
				listener.onMediaInfo(info);
		}
	}

	public final void onError(int code) {
		if (listener != null)
			listener.onMediaProgress(code);
	}
}
