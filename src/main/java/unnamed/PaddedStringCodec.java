/*
 * Writes and reads a string as a fixed-size record: the marker byte 1, a length byte stored with
 * an offset of 128, the bytes from AppUtils (with the base64src flag passed through), then zero
 * padding up to fieldSize. Both sides must use the same fieldSize. The two-argument overloads use
 * 255 and pass false.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PaddedStringCodec
{
	public static void writePaddedString(String s, DataOutputStream dos, boolean b) throws IOException
	{
		writePaddedString(s, dos, false, 255);
	}

	public static void writePaddedString(String s, DataOutputStream dos, boolean base64src, int fieldSize)
		throws IOException
	{
		byte[] buf;

		if (s == null)
		{
			buf = new byte[0];
		}
		else
		{
			buf = AppUtils.encodeUtf8(s, base64src);
		}

		int strSize = buf.length;

		if (strSize > fieldSize)
			throw new IllegalStateException("too long for padded field: "  + s);

		dos.writeByte(1);

		int paddingSize = fieldSize - strSize;

		// With the offset, length 0 is written as -128 and length 255 as 127, so every legal
		// length fits in one signed byte.
		int sz = strSize - 128;
		dos.writeByte((byte)sz);

		if (strSize > 0)
			dos.write(buf);

		for (int i = 0; i < paddingSize; i++)
		{
			dos.writeByte(0);
		}
	}

	public static String readPaddedString(DataInputStream dis, boolean b) throws IOException
	{
		return readPaddedString(dis, false, 255);
	}

	public static String readPaddedString(DataInputStream dis, boolean base64src, int fieldSize)
		throws IOException
	{
		byte b = dis.readByte();

		if (b == 0)
			return null;
		if (b != 1)
			throw new IllegalStateException("unknown magic byte: " + b);

		b = dis.readByte();

		int sz = b + 128;

		String res = null;

		// An empty string written here reads back as null.
		if (sz == 0)
		{
			res = null;
		}
		else
		{
			byte[] buf = new byte[sz];
			dis.readFully(buf);

			res = AppUtils.decodeUtf8(buf, base64src);
		}

		AppUtils.skipFully((InputStream)dis, (long)(fieldSize - sz));

		return res;
	}
}
