package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Standard base64 (with '=' padding) to and from bytes. */
public final class Base64Codec {
	private static final Base64Encoder encoder = new Base64Encoder();

	public static byte[] encode(byte[] data) {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream((data.length + 2) / 3 * 4);

		try {
			encoder.encode(data, 0, data.length, bOut);
		} catch (IOException e) {
			throw new RuntimeException("exception encoding base64 string: " + e);
		}
		return bOut.toByteArray();
	}

	public static byte[] encodeBytes(byte[] data) {
		return encode(data);
	}

	/** Decodes base64 text; whitespace is skipped. */
	public static byte[] decode(String data) {
		try {
			return Base64DecodingStream.decode(data);
		} catch (IOException e) {
			throw new IllegalArgumentException("invalid base64 string: " + e);
		}
	}

	/** Decodes base64 text given as its ASCII bytes. */
	public static byte[] decode(byte[] data) {
		return decode(new String(data));
	}
}
