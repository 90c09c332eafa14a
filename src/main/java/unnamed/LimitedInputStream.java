package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A LimitedInputStream buffers the underlying stream to give faster access
 * and supports mark/reset.
 *
 * @see java.io.BufferedInputStream
 **/
public final class LimitedInputStream extends InputStream {

	/** Underlying InputStream used to refill the buffer */
	private InputStream       source;

	/** The buffer - only grows on demand to the maximum requested size. */
	private byte[]            buffer=null;

	/** Position where we will next read from this buffer */
	private int               position = 0;

	/** Number of valid bytes in the buffer */
	private int               limit = 0;
    
    /** Size requested for the next refill */
    private int 			  requestedSize = 0;

	/** Position to which we can later reset */
	private int               markPosition = 0;

	/** Amount the buffer may grow beyond markPosition to avoid reset invalidation */
	private int               markLimit = 0;

	/** Default refill size */
    private int bufferSize;

	/**
	 * Constructs a new LimitedInputStream on the specified InputStream, with a default
     * (1024 byte) buffer size.
	 *
	 * @param  in  The underlying InputStream from which we're buffering.
	 */
	public LimitedInputStream(
		final InputStream in)
	{
		this(in, 1024); //set a nice default default buffer.
	}

	/**
	 * Constructs a new LimitedInputStream on the specified InputStream, with the
	 * given buffer size (at least 32 bytes).
	 *
	 * @param  in  The underlying InputStream from which we're buffering.
	 * @param  size  The size of the buffer we desire.
	 */
	public LimitedInputStream(
		final InputStream in,
		final int size)
	{
		source       = in;
		// Sizes below 32 are raised to 32; no buffer is allocated until the first fill.
		bufferSize       = Math.max(size, 32);
	}

    /**
     * Fill the buffer to its max size or existing capacity (if greater than existing)
     * in one greedy read. After calling this method, read will be <= limit.
     * @return if any new/retained data is now present in the buffer
     */
    public final boolean fill(int readSize) throws IOException
    {
	    // A readSize of 0 or less keeps any earlier requested size; larger requests are capped at
	    // 10240.
	    if(readSize>0)
	    {
		    if(readSize>10240)
		    {
			    readSize = 10240;
		    }
		    requestedSize = readSize;
	    }
        // A requested size set above stays pending until a refill actually happens.
        if(position != limit)
        { //We've already got data in the buffer.
            return true;
        }
        //work out what to grow the buffer (if necessary) to.
        int newBuffsize = 0;
        if(requestedSize>0)
        {
            newBuffsize = requestedSize;
            // A requested size applies to one refill only; later refills fall back to bufferSize.
            requestedSize = 0;
        }
        if(newBuffsize<=0)
        { //no size requested, use the default
            newBuffsize = bufferSize;
        }

        // The mark can still be reached, so bytes from markPosition onward are kept instead of
        // discarding the buffer.
        if(markPosition >= 0 && markLimit>0 && markPosition + markLimit > limit)
        { //if we've marked a valid point AND if we can't get back to it
            int dataSize = limit - markPosition;
            //work out an appropriate size to re-allocate the buffer as.
            int max = buffer!=null?buffer.length <<1:markLimit;
            max = Math.min(max,markLimit);
            //make sure the buffer can grow large still enough for the requested size.
            max = Math.max(max, dataSize+newBuffsize);
            //make sure the data we need is still in the buffer (and grow the buffer)
            makeRoom(markPosition, max - dataSize);
            // False means end of stream, or makeRoom left no free space after the data.
            if(readFromSource(newBuffsize)>0)
            {//read more data into the buffer
                return true;
            }
            return false; //no more data.
        }

        //else mark has been invalidated, or we've buffered all of the data before.
        if(buffer == null || buffer.length != newBuffsize )
        { //re/allocate the buffer at the new size.
            buffer = new byte[newBuffsize];
        }
        //invalidate any mark.
        markPosition = -1; markLimit = 0;
        //fill the buffer
        this.limit = position = 0;
        if(readFromSource(newBuffsize)>0)
        {
            return true;
        }
        return false;

    }

	/**
	 * Internal method which does the actual reading from the source stream.
     * Returns 0 only if source.read() does, or if we can't now accommodate
     * any more data.
	 */
	private int readFromSource(final int len) throws IOException
	{
		// Never reads more than len nor past the end of the array; with no buffer it reads nothing
		// and returns 0.
		int available = Math.min(len, buffer != null?buffer.length - limit : 0);
		if(available<=0)
		{ //no room in the buffer!
			return 0;
		}
		int ret = source.read(buffer, limit, available);
		// At end of stream limit stays unchanged and -1 is returned as is.
		if (ret != -1)
        {
			limit += ret;
		}
		return ret;
	}

    /**
     * Makes room for the requested number of bytes after the buffered data.
     * If the buffer is too small, the data from ppos onward is moved into a new
     * buffer with at least the requested free space.
     * Returns ppos if nothing was moved, else 0.
     */
    private int makeRoom(final int ppos, final int requested)
    {
		//if we got no buffer..
        if(buffer == null)
        {
            buffer = new byte[requested];
            return 0;
        }
        if(limit + requested > buffer.length)
        {	//if we don't already have enough room (a compact buffers needed)
            // Callers reach here only with every buffered byte consumed, so position is set to the
            // new end of data.
            final int dataLen = limit - ppos;        //interesting-bytes
            final byte tmp[] = new byte[dataLen + requested];
            System.arraycopy(buffer, ppos, tmp, 0, dataLen); //position interesting chunk
            // Moving the data to index 0 shifts the mark back by ppos, e.g. mark 300 with ppos 300
            // becomes 0.
            if(this.markPosition>=ppos)
            {	// if the mark is still valid, shift it along with the data
                this.markPosition-=ppos;
            }
            else
            {	//invalidate any current mark (we moved the data)
                this.markPosition=-1;
                this.markLimit=0;
            }
            this.limit = dataLen;
            this.position = dataLen;                 //since point of compacting is to move data backward
            buffer = tmp;
            return 0;
        }
        return ppos;     //unmoved position offset - caller's old interest intact.
	}

	/** Reads the next byte of data from the input stream. Will return -1 if EOF */
	public final int read()
		throws IOException
	{
		// fill(0) refills with any pending requested size, else bufferSize.
		if(!fill(0))
        {
			return -1;
		}

		/* Treat bytes as unsigned */
		return buffer[position++] & 0xff;
	}

	/** Equivalent to read(b, 0, b.length) */
	public final int read(final byte[] b)
		throws IOException
	{
		return read(b, 0, b.length);
	}

	/** Attempts to read len bytes from the input stream, storing them into the
	 * buffer array b, starting at element off.
	 * If there is no room for more data in this buffer, it first evicts read bytes
	 * that are before the mark position. */
	public final int read(final byte[] b, int off, int len)
		throws IOException
	{
		// A large read with a drained buffer and no mark to keep goes straight to the source;
		// those bytes are never buffered.
		if(position==limit && len>bufferSize &&      //if the buffer is drained and the user wants more than then amount we typically buffer
			(markPosition<0 || markLimit<=0 || 		    //and mark is invalidated or not active
			(markPosition+markLimit<=limit)))			//or the mark's read limit has already been passed
		{
			//Read directly through to the underlying source.
			return source.read(b, off, len);
		}

        if(!fill(0))
        {
            return -1;
        }

        final int avail = limit - position;
        // Returns at most what is buffered, possibly fewer than len even when the source holds
        // more.
        len = Math.min(avail, len);

        System.arraycopy(buffer, position, b, off, len);
        position += len;
        return len;
	}

    /** Skips n bytes of input from this input stream. Fewer bytes might be skipped. skip() will not throw an EOFException*/
	public final long skip(long n)
		throws IOException
	{
	    if(n<=0)
	    {
	        return 0;
	    }
	    int skipped = 0;//how many shall we actually remove from ourselves.
		final int avail = limit-position;
        // Buffered bytes are consumed first, e.g. 100 buffered and n 300 gives skipped 100 and n
        // 200.
        skipped = (int)Math.min(avail, n);
        position += skipped;         //advance the position.
        n-=skipped;                                //take what we wanted to skip.

		/* We're going to have to go down through to skip the requested number of extra bytes */
		if(markPosition >= 0 && markLimit>0)
		{ //if there is a valid mark state we need to preserve the buffered data.
		    //first check whether the skipped data still fits within the mark limit
		    if(markPosition+markLimit < limit+n)
				; //do nothing (we'll read through)
			else{ //read the skipped data into the buffer to keep the mark valid.
				//make room for this much data
				makeRoom(markPosition, (int)n);
				// Each pass counts the newly buffered bytes as skipped and moves position to
				// limit, so they stay in the buffer for reset.
				while(readFromSource((int)n)>0) //read through the buffer
                {
					skipped += (limit-position);   //don't forget to do this AFTER the read!
					n     -= (limit-position);
					position=limit;
  			    }
			}
		}
        long retSkip = 0;
		// Bytes skipped in the source never enter the buffer, so if any are skipped, or skip
		// throws, the mark is dropped.
		if(n >0){
			boolean thru_failed = true;
			try{
				retSkip =  source.skip(n);
				thru_failed = false;
			}finally{
				if(thru_failed || retSkip > 0)
				{ //if we skipped through, the mark is lost
				    markPosition = -1;
				    markLimit = 0;
				}
			}
		}
		return skipped+retSkip;
	}

	/** The buffered bytes plus what the underlying source reports as available.*/
	public final int available()
		throws IOException
	{
		// Unread buffered bytes plus the source's own estimate.
		return (limit - position)+source.available();
	}

	/** We always support mark/reset.*/
	public final boolean markSupported(){
		return true;
	}

	/** Marks the current position; up to limit further bytes are kept for reset. */
	public final void mark(final int limit){
        markPosition = position;
        // Only records the mark; the buffer grows on later fills.
        markLimit = limit;
	}

	/** Returns to the marked position; fails if the mark has been invalidated. */
	public final void reset() throws IOException
	{
		// Before any mark, markPosition is 0, so reset returns to the start of the current buffer.
		if(markPosition<0)
        {
			throw new IOException("bis mark invalidated "+(-markPosition)+" bytes ago");
		}
        position =markPosition;
	}

	/** @see java.io.InputStream#close()
	 **/
	public final void close()
	{
		// The underlying source is left open; a later read allocates a new buffer and reads from
		// it again.
		buffer   = null;
		position = 0;
		limit    = 0;
	}
}
