package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data as zero-free chunks, each prefixed by its length plus one,
 * so that a zero byte only appears as the terminator.
 */
public final class ChunkedOutputStream2
    extends OutputStream
{
	private final OutputStream out;
	/**
	 * Holds at most 254 data bytes, so the length prefix chunkLength + 1 always fits one unsigned
	 * byte (1 to 255).
	 */
	private final byte[] chunk = new byte[254];
	private int chunkLength = 0;
	private boolean chunkPending;

	public ChunkedOutputStream2(OutputStream out)
	{
		this.out = out;
	}

	public final void finish()
	    throws IOException
	{
		flush();
		if(chunkPending)
			writeChunk();
		out.write(0);
	}

	/**
	 * @throws IOException
	 */
	public final void write(int b)
	    throws IOException
	{
		b &= 0xFF;
		if(b == 0)
		{
			// A zero byte is never stored; it closes the current chunk, which may be empty and
			// then goes out as the single byte 1.
			writeChunk();
			return;
		}
		chunk[chunkLength++] = (byte)b;
		if(chunkLength + 1 == 255)
		{
			writeChunk();
			return;
		}
	}

	private void writeChunk()
	    throws IOException
	{
		out.write(chunkLength + 1);
		if(chunkLength > 0)
			out.write(chunk, 0, chunkLength);
		// Only a full 254-byte chunk, prefix 255, leaves chunkPending false.
		chunkPending = (chunkLength + 1 != 255);
		chunkLength = 0;
	}

	/**
	 * @throws IOException
	 */
	public final void flush()
	    throws IOException
	{
		if(chunkLength > 0)
		{
			writeChunk();
			return;
		}
		chunkPending = false;
	}
}
