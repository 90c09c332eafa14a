package unnamed;

/**
 * Holds two 32-byte halves of 64 bytes of key material.
 */
public final class SessionKeys implements StateListener
{
	private static SessionKeys inst;

	private byte[] s1; // first 32 bytes of the key material
	private byte[] s2; // last 32 bytes of the key material

	public static SessionKeys getInstance()
	{
		if (inst == null)
			inst = new SessionKeys();

		return inst;
	}

	private synchronized void clearKeys()
	{
		s1 = null;
		s2 = null;
	}

	// splits a 64-byte array into two halves; anything else leaves the keys cleared
	public final synchronized void setKeys(byte[] src)
	{
		// Clearing first means rejected input also drops the previous keys.
		clearKeys();

		if (src == null || src.length != 64)
			return;

		// New arrays, so later changes to src leave the stored halves untouched.
		s1 = new byte[32];
		s2 = new byte[32];
		
		System.arraycopy(src, 0, s1, 0, 32);
		System.arraycopy(src, 32, s2, 0, 32);
	}
}
