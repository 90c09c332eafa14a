/*
 * Lazily created single provider for wall-clock time, Base64 conversion through Base64Codec, hex
 * strings, and nonces. generateNonce takes the own jid from MainController or from
 * ChatSessionManager, depending on AppState. It mixes the jid with random bytes from a SHA1PRNG
 * source in an MD5 digest.
 */
package unnamed;

public final class CryptoHelper implements CryptoProvider
{
	private static CryptoHelper inst = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized CryptoHelper getInstance()
	{
		if (inst == null)
			inst = new CryptoHelper();

		return inst;
	}

	public final long currentTime()
	{
		return System.currentTimeMillis();
	}

	// string to bytes
	public final byte[] decodeBase64(String s)
	{
		return Base64Codec.decode(s);
	}

	// bytes to string
	public final String encodeBase64(byte[] b)
	{
		return new String(Base64Codec.encode(b));
	}

	// digest of 32 random bytes and the own jid, cut to at most 12 bytes
	public final byte[] generateNonce()
	{
		Md5Digest md5 = new Md5Digest();

		byte[] salt = new byte[32];
		HashPrng prng = HashPrng.create("SHA1PRNG");
		prng.nextBytes(salt);
		md5.update(salt);

		String ourJid;

		if (AppState.isStateOne())
			ourJid = MainController.getInstance().ownJid;
		else
			ourJid = ChatSessionManager.getInstance().ownJid;

		if (ourJid != null)
			md5.update(ourJid.getBytes());

		byte[] result = md5.digest();
		// A null digest is logged and passed back as null, so callers must handle a missing nonce.
		if (result == null)
		{
			AppUtils.logEntry(8370929074183114928L, new Object[0]);
			return null;
		}

		// Math.min keeps the copy in bounds when the digest is shorter than 12 bytes.
		byte[] keyBytes = new byte[Math.min(result.length, 12)];
		System.arraycopy(result, 0, keyBytes, 0, keyBytes.length);

		return keyBytes;
	}

	public final String hashBytes(byte[] key)
	{
		return AppUtils.toHexString(key, false);
	}
}
