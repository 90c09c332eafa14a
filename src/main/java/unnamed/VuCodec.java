package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Journals {@link ChangeEvent}s of the capabilities index: writes and reads
 * them, folds two of them into one and applies them to a stored
 * {@link CapRecord} (in the form of {@link CapRecord#serializer}).
 */
final class VuCodec implements CdbValueCodec
{
	public final byte[] serialize(Object obj)
	{
		ChangeEvent event = (ChangeEvent) obj;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(25);
		DataOutputStream out = new DataOutputStream(bytes);

		try
		{
			out.writeByte(event.type);
			out.writeLong(event.setFlags);
			out.writeLong(event.clearFlags);
			out.writeLong(event.time);
			out.flush();
			return bytes.toByteArray();
		}
		catch(IOException e)
		{
			AppUtils.logEntry(995452399198161014L, new Object[0]);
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
			ChangeEvent event = new ChangeEvent();
			event.type = in.readByte();
			event.setFlags = in.readLong();
			event.clearFlags = in.readLong();
			event.time = in.readLong();
			return event;
		}
		catch(IOException e)
		{
			AppUtils.logEntry(-542227464283086370L, new Object[0]);
			return null;
		}
		finally
		{
			AppUtils.closeInput(in);
		}
	}

	// Applies the change to the stored record bytes (none: a new record)
	public final byte[] encodeWithBuffer(Object v, byte[] buffer)
	{
		ChangeEvent event = (ChangeEvent) v;
		CapRecord rec = buffer != null ? (CapRecord) CapRecord.serializer.deserialize(buffer) : new CapRecord();

		rec.caps = (rec.caps & event.clearFlags) | event.setFlags;
		rec.timestamp = event.time;

		return CapRecord.serializer.serialize(rec);
	}

	public final byte[] encodeBytes(Object v)
	{
		return encodeWithBuffer(v, null);
	}

	// Folds an earlier and a later change into one
	public final Object decode(Object resolved, Object buffer)
	{
		ChangeEvent first = (ChangeEvent) resolved;
		ChangeEvent then = (ChangeEvent) buffer;
		ChangeEvent both = new ChangeEvent();

		both.type = then.type;
		both.clearFlags = first.clearFlags & then.clearFlags;
		both.setFlags = (first.setFlags & then.clearFlags) | then.setFlags;
		both.time = then.time;

		return both;
	}

	public final Object decodeValue(Object resolved)
	{
		return resolved;
	}
}
