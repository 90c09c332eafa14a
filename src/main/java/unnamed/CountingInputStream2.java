/*
 * Wraps an input stream and adds to the public bytesRead field the bytes that each read or skip
 * actually delivered; available passes straight through.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream2
    extends InputStream
{
	private InputStream source;
	public long bytesRead = 0L;

	public CountingInputStream2(InputStream source)
	{
		this.source = source;
	}

	public final int read()
	    throws IOException
	{
		int count;
		// End of stream (-1) adds nothing, so bytesRead stops at the total delivered.
		if((count = source.read()) != -1)
			bytesRead += 1L;
		return count;
	}

	public final int read(byte[] buf)
	    throws IOException
	{
		int count;
		if((count = source.read(buf)) != -1)
			bytesRead += count;
		return count;
	}

	public final int read(byte[] buf, int start, int length)
	    throws IOException
	{
		int count;
		if((count = source.read(buf, start, length)) != -1)
			bytesRead += count;
		return count;
	}

	public final long skip(long n)
	    throws IOException
	{
		long skipped = source.skip(n);
		// skip may move fewer than n bytes, or none, so the returned count is added rather than n.
		bytesRead += skipped;
		return skipped;
	}

	public final int available()
	    throws IOException
	{
		return source.available();
	}
}
