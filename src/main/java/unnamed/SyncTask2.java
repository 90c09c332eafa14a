package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * A change of one contact for the contact index: the contact is added (mode
 * 0) or moved (mode 1) before the contact that follows it in the phone book
 * (at the end if none follows), or removed (mode 2); count is the change of
 * the number of phone numbers.
 */
final class SyncTask2 implements Runnable
{
	private final String uid;
	private final String nextUid;
	private final int mode;
	private final int count;

	SyncTask2(String uid, String nextUid, int mode, int count)
	{
		this.uid = uid;
		this.nextUid = nextUid;
		this.mode = mode;
		this.count = count;
	}

	public final void run()
	{
		try
		{
			Vector uids = readIndex();
			boolean known = uids.removeElement(this.uid);
			int records = 0;

			if(this.mode != 2)
			{
				int at = this.nextUid != null ? uids.indexOf(this.nextUid) : -1;

				if(at == -1)
				{
					uids.addElement(this.uid);
				}
				else
				{
					uids.insertElementAt(this.uid, at);
				}

				records = known ? 0 : 1;
			}
			else if(known)
			{
				records = -1;
			}

			writeIndex(uids);
			updateCounters(records, this.count);
		}
		catch(IOException e)
		{
			AppUtils.logEntry(-3966765818264401871L, new Object[] {e.toString() + ""});
		}
	}

	private static Vector readIndex() throws IOException
	{
		Vector uids = new Vector();
		FileConnection fc = null;
		DataInputStream in = null;

		try
		{
			fc = AppUtils.openFileConnection(CachedRecord.INDEX_PATH, 1);

			if(!fc.exists())
			{
				return uids;
			}

			in = fc.openDataInputStream();

			try
			{
				while(true)
				{
					uids.addElement(ItemWriter.read(in).uid);
				}
			}
			catch(EOFException end)
			{
				return uids;
			}
		}
		finally
		{
			AppUtils.closeInput(in);
			AppUtils.closeConnection(fc);
		}
	}

	private static void writeIndex(Vector uids) throws IOException
	{
		FileConnection fc = null;
		DataOutputStream out = null;

		try
		{
			fc = AppUtils.openFileForWrite(CachedRecord.INDEX_PATH);
			out = fc.openDataOutputStream();

			ItemWriter item = new ItemWriter();

			for(int i = 0; i < uids.size(); ++i)
			{
				item.uid = (String) uids.elementAt(i);
				ItemWriter.write(item, out);
			}

			out.flush();
		}
		finally
		{
			AppUtils.closeOutput(out);
			AppUtils.closeConnection(fc);
		}
	}

	private static void updateCounters(int records, int numbers) throws IOException
	{
		int[] counters = CachedRecord.readCounters();
		FileConnection fc = null;
		DataOutputStream out = null;

		try
		{
			fc = AppUtils.openFileForWrite(CachedRecord.COUNTERS_PATH);
			out = fc.openDataOutputStream();
			out.writeInt(Math.max(counters[0] + records, 0));
			out.writeInt(Math.max(counters[1] + numbers, 0));
			out.flush();
		}
		finally
		{
			AppUtils.closeOutput(out);
			AppUtils.closeConnection(fc);
		}
	}
}
