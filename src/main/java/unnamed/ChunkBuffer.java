package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A ByteArrayOutputStream bounded by a minimum and a maximum capacity.<p>
 * <ul><li>It is constructed with a minimum size, which is the buffer size after a reset.</li>
 * <li>It is constructed with a maximum size, above which writes will fail.</li>
 * <li>It is 'drainable' via the various writeX methods.</li></ul>
 *
 * <p>The buffer doubles in size as needed, capped at the max capacity.</p>
 */
public final class ChunkBuffer extends ByteArrayOutputStream
{
	/** The Minimum size permitted */
	private int minCapacity = 32;
	/** The Maximum size permitted */
	public int maxCapacity = 1024;

	/**
	 * Creates a new <code>ChunkBuffer</code> Adheres to the min and max specification.
	 *
	 * @param minCapacity the lowest acceptable size
	 * @param maxCapacity the highest acceptable size
	 * @throws IllegalArgumentException if the maxcapcity is less than the min capacity,
	 * or greater than the overall system limit of 4096
	 */
	public ChunkBuffer(final int minCapacity, final int maxCapacity)
	{
		super(minCapacity);
		// maxCapacity may equal minCapacity; since max must be at least min, any minCapacity above
		// 4096 is always rejected.
		if ((maxCapacity < minCapacity) || (maxCapacity > 4096))
		{
			buf = null;
			throw new IllegalArgumentException("BoundedByteArrayOutputStream cannot have maxcapacity: "+
												maxCapacity+" less than min capacity: "+
												minCapacity+" and cannot be more than system"+
												" max of: 4096");
		}
		this.minCapacity = minCapacity;
		this.maxCapacity = maxCapacity;

	}

	/**
	 * Clear the internal buffer.
	 * <b>Buffer always remains at min capacity after the call</b>.
	 * Required to avoid holding onto memory buffers way bigger than
	 * min capacity while the object is held for re-use.
	 */
	public final synchronized void reset()
	{
		super.reset();
		// The array is replaced, not cleared, so a buffer grown to e.g. 1024 bytes shrinks back to
		// minCapacity.
		buf = new byte[minCapacity];
	}

	/**
	 * Writes the specified byte to this <code>ByteArrayOutputStream</code>.
	 * Adheres to the max specification.
	 *
	 * @param b the byte to be written.
	 * @throws IndexOutOfBoundsException if the write would grow the underlying byte array
	 * beyond its max capacity
	 * Method is synchronized to avoid corruption when users do
	 * <code>reset</code> or <code>grow</code> the buffer at unexpected times.
	 */
	public final synchronized void write(final int b)
	{
		int newcount = count + 1;
		// Growth is tried only when the new count fits within maxCapacity; otherwise buf keeps its
		// size and the check below throws.
		if ((newcount > buf.length) && (newcount<=maxCapacity))
		{
			growBuffer(newcount);
		}
		// Past maxCapacity nothing is written and count is unchanged before the exception.
		if (newcount <= buf.length)
		{
			buf[count] = (byte)b;
			count = newcount;
		}
		else
		{
			throw new IndexOutOfBoundsException("BoundedByteArrayOutputStream write called with write of length 1 but current"+
			                                    " length: "+buf.length+" max length: "+maxCapacity);
		}
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array
	 * starting at offset <code>off</code> to this <code>ByteArrayOutputStream</code>.
	 *
	 * @param b the data.
	 * @param off the start offset in the data.
	 * @param len the number of bytes to write.
	 * @throws IndexOutOfBoundsException if the arguments are invalid or the growth cannot be satisfied.
	 * Method is synchronized to avoid corruption when users do
	 * <code>reset</code> or <code>grow</code> the buffer at unexpected times.
	 */
	public final synchronized void write(final byte[] b, final int off, final int len)
	{
		// The (off+len)<0 test catches int overflow, e.g. off 1 with len Integer.MAX_VALUE wraps
		// negative.
		if ((off<0) || (off>b.length) || (len<0) ||
			((off+len)>b.length) || ((off+len)<0))
		{
			throw new IndexOutOfBoundsException("BoundedByteArrayOutputStream write called with invalid offset: "+
			                                    off+" or len: "+len);
		}
		// A zero length returns before any growth or capacity check, even when the buffer is full.
		if (len == 0)
		{
			return;
		}
		int newcount = count + len;
		if ((newcount > buf.length) && (newcount<=maxCapacity))
		{
			growBuffer(newcount);
		}
		if (newcount <= buf.length)
		{
			System.arraycopy(b, off, buf, count, len);
			count = newcount;
		}
		else
		{
			throw new IndexOutOfBoundsException("BoundedByteArrayOutputStream write called with write of length: "+
			                                    len+" but current length: "+buf.length+" max length: "+maxCapacity);
		}
	}
	
	/**
	 * Writes the valid bytes in this <code>ByteArrayOutputStream</code> to the specified
	 * <code>OutputStream</code>.
	 *
	 * @param os the <code>OutputStream</code> to write to.
	 * @throws IOException if an I/O error occurs on <code>os</code>.
	 */
	public final synchronized void flushTo(final OutputStream os) throws IOException
	{
		// An empty buffer writes nothing to os.
		if ((count>0) && (count<=buf.length))
		{
			os.write(buf, 0, count);
		}
	}

	/**
	 * Writes the first <code>maxLength</code> valid bytes in this
	 * <code>ByteArrayOutputStream</code> to the specified <code>OutputStream</code>.
	 *
	 * @param os the <code>OutputStream</code> to write to.
	 * @param maxLength the number of bytes to write.
	 * @throws IOException if an I/O error occurs on <code>os</code>.
	 */
	public final synchronized void writePrefix(final OutputStream os, final int maxLength)
		throws IOException
	{
		// A maxLength larger than count writes nothing at all, not a shorter prefix.
		if ((count>0) && (maxLength<=buf.length) && (maxLength<=count))
		{
			os.write(buf, 0, maxLength);
		}
	}
	
	/**
	 * Ensures that the underlying byte array is equal to or greater than the specified length.
	 * May result in a total length in excess of that specified due to doubling of the underlying
	 * buffer.
	 * <p>Note that the size of the buffer will be capped at the maxCapacity at a maximum.
	 */
	private synchronized void growBuffer(final int minCap)
	{
		int len = buf.length;
		// Doubling is capped at maxCapacity, e.g. length 32, minCap 100, max 1024 gives 64 then
		// 128; with max 100 it gives 64 then 100.
		while ((len < minCap) && (len<maxCapacity))
		{
			len = Math.min(len << 1, maxCapacity);
		}
		final byte[] temp = new byte[len];
		// Only the first count bytes are valid data, so only they are copied.
		System.arraycopy(buf, 0, temp, 0, count);
		buf = temp;
	}
}
