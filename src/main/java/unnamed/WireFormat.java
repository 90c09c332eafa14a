/*
 * Bit tests and 24-bit big-endian helpers for a packed tag and value integer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class WireFormat {

	public static boolean hasFlag23(int tagInt) {
		if ((tagInt & 1 << 23) > 0)
			return true;

		return false;
	}

	public static boolean hasFlag22(int tagInt) {
		if ((tagInt & 1 << 22) > 0)
			return true;

		return false;
	}

	public static boolean hasFlag20(int tagInt) {
		if ((tagInt & 1 << 20) > 0)
			return true;

		return false;
	}

	public static int readUint24(
			InputStream is)
			throws IOException {
		// Bytes 01 02 03 give 0x010203 = 66051; a -1 from a plain stream would corrupt the sum,
		// which StrictInputStream turns into an EOFException.
		return (is.read() << 16) + (is.read() << 8) + is.read();
	}

	// packs the tag into the top 4 bits and the low 20 bits of value
	// into three big-endian bytes
	public static void writeTypedUint24(
			byte[] buf,
			int off,
			int tag,
			int value) {

		// Example: tag 3 and value 0x12345 give 0x312345 and bytes 31 23 45; a tag above 15 loses
		// its high bits, since only 24 bits are written.
		value &= (1 << 20) - 1;
		value |= tag << 20;

		buf[off] = (byte) ((value >> 16) & 0xFF);
		buf[off + 1] = (byte) ((value >> 8) & 0xFF);
		buf[off + 2] = (byte) (value & 0xFF);
	}
}
