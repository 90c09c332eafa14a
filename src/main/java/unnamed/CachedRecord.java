package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * A contact of the phone book as the contact sync keeps it: its uid, name,
 * phone numbers with their types, and a hash of all of them. The records are
 * kept by uid in the contact cache; the index file (INDEX_PATH) lists their
 * uids in the order of the phone book, the counters file (COUNTERS_PATH) how
 * many records and phone numbers there are.
 */
public final class CachedRecord
{
	public static final String INDEX_PATH = AppConstants.privateDirectory + "WA_pim_index4";
	public static final String COUNTERS_PATH = AppConstants.privateDirectory + "WA_pim_counters";

	// As stored in the contact cache and in the record files
	public static final DefaultSerializer serializer = new DefaultSerializer()
	{
		public final void writeTo(Object obj, DataOutputStream out) throws IOException
		{
			CachedRecord rec = (CachedRecord) obj;
			int n = rec.keys != null ? rec.keys.length : 0;

			out.writeUTF(rec.key);
			AppUtils.writeNullableUTF(rec.version, out);
			AppUtils.writeNullableUTF(rec.hash, out);
			out.writeShort(n);

			for(int i = 0; i < n; ++i)
			{
				out.writeUTF(rec.keys[i]);
				out.writeByte(rec.statuses[i]);
			}
		}

		public final Object readFrom(DataInputStream in) throws IOException
		{
			String key = in.readUTF();
			String version = AppUtils.readNullableUTF(in);
			String hash = AppUtils.readNullableUTF(in);
			int n = in.readShort();
			String[] keys = new String[n];
			byte[] statuses = new byte[n];

			for(int i = 0; i < n; ++i)
			{
				keys[i] = in.readUTF();
				statuses[i] = in.readByte();
			}

			return new CachedRecord(key, version, keys, statuses, hash);
		}
	};

	/** The uid of the contact in the phone book. */
	public final String key;

	/** The name shown for the contact; when it changes the screens are refreshed. */
	public final String version;

	/** The phone numbers of the contact, null if not known. */
	public final String[] keys;

	/** The type of each phone number (see SyncSession). */
	public final byte[] statuses;

	/** Hash of the name, numbers and types; null if not known. */
	public String hash;

	public CachedRecord(String key, String version, String[] keys, byte[] statuses, String hash)
	{
		this.key = key;
		this.version = version;
		this.keys = keys;
		this.statuses = statuses;
		this.hash = hash;
	}

	public final String getTitle()
	{
		return this.version;
	}

	// A contact as the phone book reports it (see SyncSession)
	public static CachedRecord fromHashtable(Hashtable contact)
	{
		return new CachedRecord((String) contact.get("id"), (String) contact.get("name"),
			(String[]) contact.get("numbers"), (byte[]) contact.get("types"), (String) contact.get("hash"));
	}

	// Collects the numbers that newer has and older has not, and the other way round
	public static void diff(CachedRecord older, CachedRecord newer, Vector added, Vector removed)
	{
		String[] before = older != null && older.keys != null ? older.keys : new String[0];
		String[] after = newer.keys != null ? newer.keys : new String[0];

		for(int i = 0; i < after.length; ++i)
		{
			if(indexOf(before, after[i]) == -1)
			{
				added.addElement(after[i]);
			}
		}

		for(int i = 0; i < before.length; ++i)
		{
			if(indexOf(after, before[i]) == -1)
			{
				removed.addElement(before[i]);
			}
		}
	}

	private static int indexOf(String[] values, String value)
	{
		for(int i = 0; i < values.length; ++i)
		{
			if(!AppUtils.stringsDiffer(values[i], value))
			{
				return i;
			}
		}

		return -1;
	}

	/** The number of contacts in the index. */
	public static int size()
	{
		return readCounters()[0];
	}

	/** The number of phone numbers of the contacts in the index. */
	public static int count()
	{
		return readCounters()[1];
	}

	// The record and number counts; both 0 while there is no index
	static int[] readCounters()
	{
		int[] counters = new int[2];
		FileConnection fc = null;
		DataInputStream in = null;

		try
		{
			fc = AppUtils.openFileConnection(COUNTERS_PATH, 1);

			if(fc.exists())
			{
				in = fc.openDataInputStream();
				counters[0] = in.readInt();
				counters[1] = in.readInt();
			}
		}
		catch(IOException e)
		{
			AppUtils.logEntry(-6507450344745903774L, new Object[] {e.toString()});
		}
		finally
		{
			AppUtils.closeInput(in);
			AppUtils.closeConnection(fc);
		}

		return counters;
	}
}
