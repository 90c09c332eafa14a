/*
 * Reports a prekey upload outcome to the retry handler: success calls onSuccess, and an error
 * passes the same key and the code to onPreKeyFailure.
 */
package unnamed;

final class PreKeyRotateCallback extends IqResultHandler {

	private final SignedPreKey preKey;
	private final StanzaProcessor engine;

	PreKeyRotateCallback(StanzaProcessor engine, SignedPreKey preKey) {
		this.engine = engine;
		this.preKey = preKey;
	}

	public final void onResult(StanzaNode node, String msgId) {
		StanzaProcessor.getRetryHandler(engine).onSuccess();
	}

	public final void onError(int code) {
		StanzaProcessor.getRetryHandler(engine).onPreKeyFailure(preKey, code);
	}
}
