/*
 * Sends each write, flush and close straight to the wrapped stream. After each write returns, it
 * calls a hook with the number of bytes written so subclasses can act on it.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class FilteredOutputStream extends OutputStream
{
	
	protected OutputStream out;

	public FilteredOutputStream(final OutputStream out)
	{
		this.out = out;
	}

	public void write(final int b) throws IOException
	{
		this.out.write(b);
		this.afterWrite(1);
	}

	public void write(final byte[] b) throws IOException
	{
		final int len = (b != null ? b.length : 0);
		this.out.write(b);
		this.afterWrite(len);
	}

	public void write(final byte[] b, final int off, final int len) throws IOException
	{
		this.out.write(b, off, len);
		this.afterWrite(len);
	}

	public void flush() throws IOException
	{
		this.out.flush();
	}

	public void close() throws IOException
	{
		this.out.close();
	}
	
	/**
	 * Does nothing here, and is skipped when the wrapped write throws.
	 */
	protected void afterWrite(final int len) throws IOException
	{}
}
