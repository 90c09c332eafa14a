/*
 * Reads characters from a source reader through a 1024-char buffer and splits them into lines.
 * read refills the buffer once it is used up. The bulk read blocks only for its first character
 * and stops early once the buffer is empty and the source is not ready. readLine accepts line
 * feed, carriage return or both as the line end.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class LineReader2
    extends Reader
{
	private final Reader source;
	private final char[] buffer;
	private int pos = 0;
	private int bufferCount = 0;

	public LineReader2(Reader source)
	{
		this.source = source;
		buffer = new char[1024];
	}

	private int readNonBlocking(boolean nonBlocking)
	    throws IOException
	{
		if(nonBlocking && (pos >= bufferCount) && !source.ready())
			return -1;
		return read();
	}

	/**
	 * @throws RuntimeException, IOException
	 */
	public final int read()
	{
		try
		{
			if(pos >= bufferCount)
			{
				int count;
				if((count = source.read(buffer)) == -1)
					return -1;
				bufferCount = count;
				pos = 0;
			}
			return buffer[pos++];
		}
		catch(Throwable t)
		{
			throw rethrow(t);
		}
	}

	public final int read(char[] cbuf, int off, int len)
	    throws IOException
	{
		for(int n = 0;n < len;n++)
		{
			int ch;
			if((ch = readNonBlocking(n != 0)) == -1)
			{
				if(n != 0)
					return n;
				return -1;
			}
			cbuf[off + n] = (char)ch;
		}
		return len;
	}

	public final String readLine()
	{
		StringBuffer line = new StringBuffer();
		int ch;
		while(((ch = read()) != -1) && (ch != 10) && (ch != 13))
		{
			line.append((char)ch);
		}
		if(ch == 13)
		{
			// A character after a carriage return that is not a line feed belongs to the next
			// line, so pos-- pushes it back. It sits at pos-1 because read just returned it, even
			// after a refill.
			if(((ch = read()) != 10) && (ch != -1))
				pos--;
		}
		else if((ch == -1) && (line.length() == 0))
			return null;
		return line.toString();
	}

	public final void close()
	{}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
	    throws T
	{
		throw (T)thrown;
	}
}
