package unnamed;

/** Byte array helpers for the key exchange. */
public final class ByteUtils {
	public static byte[] concat(byte[] first, byte[] second) {
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static byte[] concat(byte[] first, byte[] second, byte[] third) {
		byte[] result = new byte[first.length + second.length + third.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		System.arraycopy(third, 0, result, first.length + second.length, third.length);
		return result;
	}

	/** Splits input into its first firstLength bytes and the secondLength bytes after them. */
	public static byte[][] split(byte[] input, int firstLength, int secondLength) {
		byte[][] parts = new byte[2][];
		parts[0] = new byte[firstLength];
		System.arraycopy(input, 0, parts[0], 0, firstLength);
		parts[1] = new byte[secondLength];
		System.arraycopy(input, firstLength, parts[1], 0, secondLength);
		return parts;
	}

	/** The first length bytes of input. */
	public static byte[] truncate(byte[] input, int length) {
		byte[] result = new byte[length];
		System.arraycopy(input, 0, result, 0, length);
		return result;
	}

	/** A key id as the 3 bytes it goes out as, most significant first. */
	public static byte[] int24ToBytes(int value) {
		return new byte[] { (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static int readInt24(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 16) | ((bytes[offset + 1] & 0xff) << 8)
				| (bytes[offset + 2] & 0xff);
	}

	/** The registration id as the 4 bytes it goes out as, most significant first. */
	public static byte[] encodePublicKey(int registrationId) {
		return new byte[] { (byte) (registrationId >> 24), (byte) (registrationId >> 16),
				(byte) (registrationId >> 8), (byte) registrationId };
	}
}
