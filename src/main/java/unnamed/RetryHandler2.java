package unnamed;

public interface RetryHandler2 {

	void storeSession(String jid, byte[] identity, byte[] regId, byte keyType,
		SignedPreKey preKey, SignedPreKey signedPreKey);

	void deleteSession(String jid);

	void recordErrorCode(String jid, int code);

	void storeIdentityKey(byte[] identity);

	void setRegistrationId(int regId);

	void setMessageStatus(Listener2 l, int status);

	void onSuccess();

	void onPreKeyFailure(SignedPreKey preKey, int code);

	void onMessageReceived(Listener2 l, MessageKey key, byte[] content,
		int timestamp);

	void onMediaReceived(MessageKey key, byte[] mediaHash, int counter,
		long messageId);

	void markMessage(Listener2 l, MessageKey key);

	void updateReceipt(Listener2 l, MessageKey key);

	void onMessageReceipt(Listener2 l, MessageKey key2, int[] ids);

	void storeKeyDigest(byte[] registrationId, byte oldType, byte[] sKeyId,
		byte[][] kIds, byte[] sha1signature);

	void onNotFound();

	void onServiceUnavailable();
}
