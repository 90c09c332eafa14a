package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One record of the contact index file: the uid of a contact, in a field of
 * 32 bytes so that the index can be read from any position.
 */
public final class ItemWriter
{
	public static final int SIZE = 32;

	public String uid;

	public static void write(ItemWriter item, DataOutputStream out) throws IOException
	{
		PaddedStringCodec.writePaddedString(item.uid, out, false, SIZE - 2);
	}

	// Throws EOFException after the last record
	public static ItemWriter read(DataInputStream in) throws IOException
	{
		ItemWriter item = new ItemWriter();
		item.uid = PaddedStringCodec.readPaddedString(in, false, SIZE - 2);
		return item;
	}
}
