package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Journals the ContactUpdates of the contact cache: writes and reads them,
 * joins two of them into one and applies them to a stored entry (in the
 * form of CacheEntry3.serializer).
 */
final class UpdateMerger implements CdbValueCodec
{
	public final byte[] serialize(Object obj)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
		DataOutputStream out = new DataOutputStream(bytes);

		try
		{
			write((ContactUpdate) obj, out);
			out.flush();
			return bytes.toByteArray();
		}
		catch(IOException e)
		{
			AppUtils.logEntry(-2870433139461337162L, new Object[] {e.toString()});
			return null;
		}
		finally
		{
			AppUtils.closeOutput(out);
		}
	}

	public final Object deserialize(byte[] bytes)
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

		try
		{
			return read(in);
		}
		catch(IOException e)
		{
			AppUtils.logEntry(4424561867251508871L, new Object[] {e.toString()});
			return null;
		}
		finally
		{
			AppUtils.closeInput(in);
		}
	}

	private static void write(ContactUpdate update, DataOutputStream out) throws IOException
	{
		out.writeByte(update.kind);

		switch(update.kind)
		{
			case ContactUpdate.PHONE_BOOK:
				AppUtils.writeNullableUTF(update.value.record != null ? update.value.record.key : null, out);
				out.writeInt(update.value.record != null ? update.value.record.index : -1);
				out.writeByte(update.value.state);
				AppUtils.writeNullableUTF(update.value.name, out);
				out.writeBoolean(update.flag);
				break;
			case ContactUpdate.TIMES:
				out.writeLong(update.checkedTime);
				out.writeLong(update.modifiedTime);
				AppUtils.writeNullableUTF(update.lastStatusValue, out);
				break;
			case ContactUpdate.FLAG:
				out.writeBoolean(update.flag);
				break;
			default:
				write(update.first, out);
				write(update.then, out);
				break;
		}
	}

	private static ContactUpdate read(DataInputStream in) throws IOException
	{
		byte kind = in.readByte();

		switch(kind)
		{
			case ContactUpdate.PHONE_BOOK:
			{
				String key = AppUtils.readNullableUTF(in);
				int index = in.readInt();
				byte state = in.readByte();
				String name = AppUtils.readNullableUTF(in);
				RecordSlot record = key != null ? new RecordSlot(key, index) : null;
				return new ContactUpdate(new Callback2(record, state, name), in.readBoolean());
			}
			case ContactUpdate.TIMES:
				return new ContactUpdate(in.readLong(), in.readLong(), AppUtils.readNullableUTF(in));
			case ContactUpdate.FLAG:
				return new ContactUpdate(in.readBoolean());
			default:
			{
				ContactUpdate first = read(in);
				return new ContactUpdate(first, read(in));
			}
		}
	}

	// Applies the update to the stored entry bytes (none: no entry yet)
	public final byte[] encodeWithBuffer(Object v, byte[] buffer)
	{
		CacheEntry3 entry = buffer != null ? (CacheEntry3) CacheEntry3.serializer.deserialize(buffer) : null;
		CacheEntry3 result = ((ContactUpdate) v).applyTo(entry);

		return result != null ? CacheEntry3.serializer.serialize(result) : buffer;
	}

	// An update read from the journal alone stays an update: the stored
	// entry it applies to may be in the index file (Journal.resolve meets them)
	public final byte[] encodeBytes(Object v)
	{
		return null;
	}

	// Joins an earlier and a later update into one
	public final Object decode(Object resolved, Object buffer)
	{
		return new ContactUpdate((ContactUpdate) resolved, (ContactUpdate) buffer);
	}

	public final Object decodeValue(Object resolved)
	{
		return resolved;
	}
}
