/*
 * Keeps one append-only file per name in the private directory, holding string-list records keyed
 * by a hash string. A fixed header holds a padded copy of the latest hash and the byte offset of
 * its record. Each record is a nullable UTF hash, a timestamp, a byte length and the encoded list.
 * save writes the header on first use and otherwise appends and then rewrites the header, and load
 * uses the header to jump to the newest record before scanning forward.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class HashStore
{
	private static byte[] emptyHash = new byte[] { 0, 0, 0, 0 };
	private static int storageVersion = 32;
	private static byte formatVersion = 1;
	private static int maxAge = 10;
	private static long expiryMillis = 2592000000L;

	private static String hashFileName(String name)
	{
		return new StringBuffer().append(name).append(".hsh").toString();
	}

	private static String hashFilePath(String name)
	{
		return new StringBuffer().append(AppConstants.privateDirectory).append(hashFileName(name)).toString();
	}

	public static void save(String name, String hash, Vector ids)
	{
		if (name == null || hash == null || ids == null || ids.isEmpty())
		{
			long logId = 1156577062103495775L;
			Object[] logArgs = new Object[] { new StringBuffer().append(name).toString(), new StringBuffer().append(hash).toString(), new StringBuffer().append(ids).toString() };
			AppUtils.logEntry(logId, logArgs);
		}

		String path = hashFilePath(name);
		FileConnection connection = null;
		OutputStream outputStream = null;
		DataOutputStream dataOutput = null;

		try
		{
			connection = (FileConnection)AppUtils.openConnection(path);
			// bodyOffset starts at 32, which is what a new file's header records as its offset.
			long bodyOffset = storageVersion;
			boolean newFlag = true;
			// newFlag ends up true only when the file already existed, the case that needs the
			// header rewritten after appending.
			if (!connection.exists())
			{
				newFlag = false;
				connection.create();
				dataOutput = connection.openDataOutputStream();
				dataOutput.write(emptyHash);
				dataOutput.writeByte(formatVersion);
				PaddedStringCodec.writePaddedString(hash, dataOutput, true, maxAge);
				dataOutput.writeLong(bodyOffset);
				byte[] padding = new byte[7];
				dataOutput.write(padding);
			}
			else
			{
				// For an existing file the new record starts at the current end, and that position
				// becomes the header's offset.
				bodyOffset = connection.fileSize();
				outputStream = connection.openOutputStream(bodyOffset);
				dataOutput = new DataOutputStream(outputStream);
			}

			AppUtils.writeNullableUTF(hash, dataOutput);
			dataOutput.writeLong(System.currentTimeMillis());
			byte[] encoded = EntryReader.stringListToBytes(ids);
			// The length field lets load skip a whole record; when encoding yields null, a 4-byte
			// zero int is written and the length is 4.
			dataOutput.writeLong(encoded != null ? encoded.length : 4L);
			if (encoded != null)
			{
				dataOutput.write(encoded);
			}
			else
			{
				dataOutput.writeInt(0);
			}

			// For an existing file, point the header at the record just appended
			if (newFlag)
			{
				AppUtils.closeOutput(dataOutput);
				AppUtils.closeOutput(outputStream);
				// Offset 5 skips the 4-byte leading block and the format version byte, so only the
				// hash and offset fields are rewritten.
				outputStream = connection.openOutputStream(5L);
				dataOutput = new DataOutputStream(outputStream);
				PaddedStringCodec.writePaddedString(hash, dataOutput, true, maxAge);
				dataOutput.writeLong(bodyOffset);
			}
		}
		catch (IOException error)
		{
			// Write failures are logged and swallowed; the finally block closes streams and
			// connection either way.
			AppUtils.logEntry(-4393278560517338586L, new Object[0]);
		}
		finally
		{
			AppUtils.closeOutput(dataOutput);
			AppUtils.closeOutput(outputStream);
			AppUtils.closeConnection(connection);
		}
	}

	/**
	 * Returns the list stored under targetJid, or null when an argument is null, the file is
	 * missing, no record matches or reading fails.
	 */
	public static Vector load(String groupId, String targetJid)
	{
		if (groupId != null && targetJid != null)
		{
			String path = hashFilePath(groupId);
			FileConnection connection = null;
			InputStream inputStream = null;
			DataInputStream dataInput = null;
			// Default skip after the padded hash: the 8-byte offset plus 7 padding bytes, reaching
			// the first record.
			long targetSize = storageVersion - 17;

			try
			{
				if (!(connection = (FileConnection)AppUtils.openConnection(path)).exists())
				{
					return null;
				}

				inputStream = connection.openInputStream();
				AppUtils.skipFully(inputStream, 5L);
				dataInput = new DataInputStream(inputStream);
				String storedHash = PaddedStringCodec.readPaddedString(dataInput, true, maxAge);
				// The header names the most recent record; jump straight to it
				if (targetJid.equals(storedHash))
				{
					// Turns the stored absolute offset into a skip relative to the bytes already
					// read.
					targetSize = dataInput.readLong() - 25L;
				}

				AppUtils.skipFully(dataInput, targetSize);

				// Scanning only moves forward, so after a header jump only records from that
				// offset on are checked; running off the end raises EOFException, which ends the
				// loop.
				while (true)
				{
					storedHash = AppUtils.readNullableUTF(dataInput);
					// Timestamp, not needed for the lookup.
					dataInput.readLong();
					long blockSize = dataInput.readLong();
					if (targetJid.equals(storedHash))
					{
						Vector ids = EntryReader.readStringList(dataInput);
						return ids;
					}

					AppUtils.skipFully(dataInput, blockSize);
				}
			}
			catch (EOFException e)
			{
				AppUtils.logEntry(8580201487817759412L, new Object[] { new StringBuffer().append(AppUtils.maskJid(groupId)).toString() });
				return null;
			}
			catch (IOException e)
			{
				AppUtils.logEntry(-1415859510696433552L, new Object[] { new StringBuffer().append(AppUtils.maskJid(groupId)).toString() });
				return null;
			}
			finally
			{
				AppUtils.closeInput(dataInput);
				AppUtils.closeInput(inputStream);
				AppUtils.closeConnection(connection);
			}
		}
		else
		{
			return null;
		}
	}
}
