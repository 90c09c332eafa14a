package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Encodes bytes as base64 (RFC 2045 alphabet, '=' padding). */
public class Base64Encoder {
	protected final byte[] encodingTable = {
		(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G',
		(byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N',
		(byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U',
		(byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z',
		(byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g',
		(byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
		(byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't', (byte) 'u',
		(byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z',
		(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6',
		(byte) '7', (byte) '8', (byte) '9',
		(byte) '+', (byte) '/'
	};

	protected byte padding = (byte) '=';

	/** Value of each character of the alphabet, -1 for the others. */
	protected final byte[] decodingTable = new byte[128];

	protected void initialiseDecodingTable() {
		for (int i = 0; i < decodingTable.length; i++) {
			decodingTable[i] = (byte) 0xff;
		}
		for (int i = 0; i < encodingTable.length; i++) {
			decodingTable[encodingTable[i]] = (byte) i;
		}
	}

	public Base64Encoder() {
		initialiseDecodingTable();
	}

	/**
	 * Encodes length bytes of data from off, writing the characters to out.
	 *
	 * @return the number of characters written
	 */
	public int encode(byte[] data, int off, int length, OutputStream out) throws IOException {
		int modulus = length % 3;
		int dataLength = length - modulus;
		int a1, a2, a3;

		for (int i = off; i < off + dataLength; i += 3) {
			a1 = data[i] & 0xff;
			a2 = data[i + 1] & 0xff;
			a3 = data[i + 2] & 0xff;

			out.write(encodingTable[(a1 >>> 2) & 0x3f]);
			out.write(encodingTable[((a1 << 4) | (a2 >>> 4)) & 0x3f]);
			out.write(encodingTable[((a2 << 2) | (a3 >>> 6)) & 0x3f]);
			out.write(encodingTable[a3 & 0x3f]);
		}

		int d1, d2;
		switch (modulus) {
		case 1:
			d1 = data[off + dataLength] & 0xff;

			out.write(encodingTable[(d1 >>> 2) & 0x3f]);
			out.write(encodingTable[(d1 << 4) & 0x3f]);
			out.write(padding);
			out.write(padding);
			break;
		case 2:
			d1 = data[off + dataLength] & 0xff;
			d2 = data[off + dataLength + 1] & 0xff;

			out.write(encodingTable[(d1 >>> 2) & 0x3f]);
			out.write(encodingTable[((d1 << 4) | (d2 >>> 4)) & 0x3f]);
			out.write(encodingTable[(d2 << 2) & 0x3f]);
			out.write(padding);
			break;
		default:
			// no dangling bits
		}

		return (dataLength / 3) * 4 + ((modulus == 0) ? 0 : 4);
	}

	/**
	 * Turns base64 text back into its bytes (the reverse of encode), writing
	 * them to out; characters outside the alphabet (whitespace) are skipped and
	 * the padding ends the data.
	 *
	 * @return the number of bytes written
	 */
	public int encode(String data, OutputStream out) throws IOException {
		int bits = 0;
		int count = 0;
		int written = 0;
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (c == padding) {
				break;
			}
			if (c >= decodingTable.length || decodingTable[c] < 0) {
				continue;
			}
			bits = (bits << 6) | decodingTable[c];
			count += 6;
			if (count >= 8) {
				count -= 8;
				out.write((bits >> count) & 0xff);
				written++;
			}
		}
		return written;
	}

	/** Returns data encoded as a base64 string. */
	public static String encode(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Base64Encoder().encode(data, 0, data.length, out);
		return new String(out.toByteArray());
	}
}
