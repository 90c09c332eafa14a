/*
 * Turns objects into byte arrays and back by running writeTo or readFrom over in-memory data
 * streams. The delegate is always null here, so unless a subclass overrides writeTo and readFrom,
 * nothing is written and readFrom returns null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DefaultSerializer
    implements ObjectSerializer, StreamSerializer
{
	private final StreamSerializer delegate = null;

	public void writeTo(Object obj, DataOutputStream out)
	    throws IOException
	{
		if(delegate != null)
			delegate.writeTo(obj, out);
	}

	public Object readFrom(DataInputStream in)
	    throws IOException
	{
		if(delegate != null)
			return delegate.readFrom(in);
		return null;
	}

	public final byte[] serialize(Object obj)
	{
		ByteArrayOutputStream bytes = null;
		DataOutputStream out = null;
		try
		{
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			writeTo(obj, out);
			return bytes.toByteArray();
		}
		catch(IOException e)
		{
			// An IOException from writeTo gives null instead of propagating, so callers must check
			// for null.
			return null;
		}
		finally
		{
			AppUtils.closeOutput(out);
			AppUtils.closeOutput(bytes);
		}
	}

	public final Object deserialize(byte[] bytes)
	{
		ByteArrayInputStream bs = null;
		DataInputStream in = null;
		try
		{
			bs = new ByteArrayInputStream(bytes);
			in = new DataInputStream(bs);
			return readFrom(in);
		}
		catch(IOException e)
		{
			// Input that makes readFrom throw, such as a truncated array causing an EOFException,
			// also gives null.
			return null;
		}
		finally
		{
			AppUtils.closeInput(in);
			AppUtils.closeInput(bs);
		}
	}
}
