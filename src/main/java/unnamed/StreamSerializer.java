/*
 * Writes an object to a data stream and reads one back; either step may throw IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface StreamSerializer
{
	public void writeTo(Object obj, DataOutputStream out)
	    throws IOException;

	public Object readFrom(DataInputStream in)
	    throws IOException;
}
