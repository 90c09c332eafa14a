/*
 * Checks that the reply's child at index 0 is tagged modify and then runs the optional task; int
 * errors go to the optional ErrorCallback.
 */
package unnamed;

final class ModifyCallback extends IqResultHandler {

	private final StanzaProcessor session;
	private final Runnable task;
	private final ErrorCallback progress;

	ModifyCallback(final StanzaProcessor session, final Runnable task,
			final ErrorCallback progress) {
		this.session = session;
		this.task = task;
		this.progress = progress;
	}

	public void onResult(final StanzaNode stanza, final String id)
			throws ProtocolException {
		// Only the child at index 0 is examined; any further children are not looked at.
		StanzaNode modifyStanza = stanza.getChild(0);
		StanzaNode.requireTag(modifyStanza, "modify");
		if (task != null) {
			task.run();
		}
	}

	public void onError(int percent) {
		if (progress != null) {
			progress.onError(percent);
		}
	}
}
