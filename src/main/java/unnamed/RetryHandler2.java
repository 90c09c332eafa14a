/*
 * Receiver for session and key events raised while handling server replies; the callbacks in this
 * package store or delete sessions, record error codes and report key upload and digest outcomes
 * through it.
 */
package unnamed;

public interface RetryHandler2 {

	void storeSession(String jid, byte[] identity, byte[] regId, byte keyType,
		SignedPreKey preKey, SignedPreKey signedPreKey);

	void deleteSession(String jid);

	/**
	 * PreKeyGetCallback passes an Integer here, which auto-unboxing turns into the int.
	 */
	void recordErrorCode(String jid, int code);

	void onData(byte[] registrationId);

	void onFailure(int code);

	void onEncryptCount(DeliveryOptions l, int count);

	void onSuccess();

	void onPreKeyFailure(SignedPreKey preKey, int code);

	void onRetry(DeliveryOptions l, MessageKey key, byte[] registrationId,
		int retryCount);

	void onRetryReceipt(MessageKey key, byte[] registrationId, int count,
		long timestamp);

	void onPlaintextOnly(DeliveryOptions l, MessageKey key);

	void onEncV1(DeliveryOptions l, MessageKey key);

	void onUnknownTags(DeliveryOptions l, MessageKey key2, int[] ids);

	void storeKeyDigest(byte[] registrationId, byte oldType, byte[] sKeyId,
		byte[][] kIds, byte[] sha1signature);

	void onNotFound();

	void onServiceUnavailable();
}
