package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What the contact cache keeps for a jid: what the phone book says about it
 * (see Callback2), the times its status was checked and changed, its status
 * text and a flag. Changes come as ContactUpdate, each making a new entry
 * from the one before.
 */
public final class CacheEntry3
{
	// As stored in the contact cache and in the jid files
	public static final DefaultSerializer serializer = new DefaultSerializer()
	{
		public final void writeTo(Object obj, DataOutputStream out) throws IOException
		{
			((CacheEntry3) obj).writeTo(out);
		}

		public final Object readFrom(DataInputStream in) throws IOException
		{
			return CacheEntry3.readFrom(in);
		}
	};

	// A plain string file
	public static final DefaultSerializer stringSerializer = new DefaultSerializer()
	{
		public final void writeTo(Object obj, DataOutputStream out) throws IOException
		{
			out.writeUTF((String) obj);
		}

		public final Object readFrom(DataInputStream in) throws IOException
		{
			return in.readUTF();
		}
	};

	/** What the phone book says about the jid; null if the sync did not find it. */
	public Callback2 payload;

	/** The contact and number of the jid in the phone book; null if none. */
	public RecordSlot record;

	/** The type of the number (see SyncSession). */
	public byte state;

	/** The name of the contact in the phone book. */
	public String name;

	/** The jid was found by the contact sync. */
	public boolean registered;

	public boolean flag;

	/** When the status was last checked. */
	public long value;

	/** When the status last changed. */
	public long checkTime;

	/** The status text; null if not known. */
	public String status;

	// value as last read from the cache, -1 until read (not stored)
	public long fetchTime = -1L;

	public CacheEntry3()
	{
	}

	// The entry with what the phone book says, the rest kept from prev
	public CacheEntry3(Callback2 payload, boolean flag, CacheEntry3 prev)
	{
		if(prev != null)
		{
			this.value = prev.value;
			this.checkTime = prev.checkTime;
			this.status = prev.status;
		}

		setPayload(payload);
		this.registered = true;
		this.flag = flag;
	}

	// The entry with the status times and text, the rest kept from prev
	public CacheEntry3(long checkedTime, long modifiedTime, String status, CacheEntry3 prev)
	{
		if(prev != null)
		{
			setPayload(prev.payload);
			this.registered = prev.registered;
			this.flag = prev.flag;
		}

		this.value = checkedTime;
		this.checkTime = modifiedTime;
		this.status = status;
	}

	private void setPayload(Callback2 payload)
	{
		this.payload = payload;

		if(payload != null)
		{
			this.record = payload.record;
			this.state = payload.state;
			this.name = payload.name;
		}
	}

	public final void writeTo(DataOutputStream out) throws IOException
	{
		out.writeLong(this.value);
		out.writeLong(this.checkTime);
		AppUtils.writeNullableUTF(this.status, out);
		out.writeBoolean(this.registered);
		out.writeBoolean(this.flag);
		out.writeBoolean(this.payload != null);

		if(this.payload != null)
		{
			out.writeBoolean(this.record != null);

			if(this.record != null)
			{
				AppUtils.writeNullableUTF(this.record.key, out);
				out.writeInt(this.record.index);
			}

			out.writeByte(this.state);
			AppUtils.writeNullableUTF(this.name, out);
		}
	}

	public static CacheEntry3 readFrom(DataInputStream in) throws IOException
	{
		CacheEntry3 entry = new CacheEntry3();
		entry.value = in.readLong();
		entry.checkTime = in.readLong();
		entry.status = AppUtils.readNullableUTF(in);
		entry.registered = in.readBoolean();
		entry.flag = in.readBoolean();

		if(in.readBoolean())
		{
			RecordSlot record = null;

			if(in.readBoolean())
			{
				String key = AppUtils.readNullableUTF(in);
				record = new RecordSlot(key, in.readInt());
			}

			byte state = in.readByte();
			entry.setPayload(new Callback2(record, state, AppUtils.readNullableUTF(in)));
		}

		return entry;
	}

	// An entry that only has the check time
	public static void writeValue(long value, DataOutputStream out) throws IOException
	{
		CacheEntry3 entry = new CacheEntry3();
		entry.value = value;
		entry.writeTo(out);
	}

	public final boolean equals(Object obj)
	{
		if(!(obj instanceof CacheEntry3))
		{
			return false;
		}

		CacheEntry3 other = (CacheEntry3) obj;

		return this.value == other.value && this.checkTime == other.checkTime
			&& !AppUtils.stringsDiffer(this.status, other.status)
			&& this.registered == other.registered && this.flag == other.flag
			&& (this.payload != null) == (other.payload != null)
			&& this.state == other.state && !AppUtils.stringsDiffer(this.name, other.name)
			&& (this.record != null ? other.record != null
				&& !AppUtils.stringsDiffer(this.record.key, other.record.key)
				&& this.record.index == other.record.index : other.record == null);
	}
}
