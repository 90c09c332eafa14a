/*
 * Holds a key, flag bits and a timestamp, written as a UTF string, an int and a long in that
 * order; read must consume them in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PhotoRequest
{
	public final String key;
	public final int flags;
	public final long time;

	public PhotoRequest(String key, int flags, long time)
	{
		this.key = key;
		this.flags = flags;
		this.time = time;
	}
	
	public final void write(DataOutputStream out) throws IOException
	{
		out.writeUTF(key);
		out.writeInt(flags);
		out.writeLong(time);
	}
	
	public static PhotoRequest read(DataInputStream in) throws IOException
	{
		String key = in.readUTF();
		int flags = in.readInt();
		long statusTime = in.readLong();
		
		return new PhotoRequest(key, flags, statusTime);
	}
}
