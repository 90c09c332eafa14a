package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Input stream which buffers reads in a cache-allocated buffer when space is
 * available.  When it is backed by a FileConnection, reset() can reopen the
 * file and skip to the marked position.
 */
public final class BufferedReadStream extends InputStream
{
    /**
     * The name of the stream (used by the cache to keep track of who has
     * allocated what buffer).
     */
    private final String name;

    /**
     * The cache the buffers are allocated from, may be null.
     */
    private final MemoryBudget cache;

    // File connection handle, either passed in or opened from a URL.
    private FileConnection connection;
    private boolean ownsConnection;

    private int bufferSize;

    /**
     * The cache space reserved for a mark in the buffer, 0 if none.
     */
    private int markLimit;

    private LimitedInputStream buffer;

    private InputStream stream;

    // Read position and marked position, used to reopen the file on reset.
    private long position;
    private long markPosition;
    private boolean markable;
    private boolean markedInBuffer;
    private boolean markedInStream;

    private boolean closed;
    private String url;

    /**
     * Creates a buffered input stream reading the file at the given URL.
     */
    public BufferedReadStream(int bufferSize, String url, MemoryBudget cache)
    {
        this(bufferSize, url, null, null, 0, cache);
    }
    
    /**
     * Creates a buffered input stream for an open FileConnection.
     */
    public BufferedReadStream(int bufferSize, FileConnection fc, MemoryBudget cache)
    {
        this(bufferSize, null, fc, null, 0, cache);
    }

    /**
     * Creates a buffered input stream for the given InputStream.
     */
    public BufferedReadStream(int bufferSize, InputStream is, MemoryBudget cache)
    {
        this(bufferSize, null, null, is, 0, cache);
    }

    private BufferedReadStream(int bufferSize, String url, FileConnection fc, InputStream is, long position, MemoryBudget cache)
    {
        this.bufferSize = bufferSize;
        this.cache = cache;
        
        Checks.check(0x3443b5fe52b221c0L, new Object[0], is != null || url != null || fc != null);
        boolean exceptional = true;
        try {
            if (fc != null) {
                Checks.check(0x17133698e1a7ae52L, new Object[0], fc.isOpen());
                ownsConnection = false;
            }
            else if (url != null) {
                fc = AppUtils.openFileConnection(url, Connector.READ);
                ownsConnection = true;
            }
            if (is == null && fc.exists()) {
                is = fc.openInputStream();
                AppUtils.skipFully(is, 0L);
            }
            this.url = url;
            this.connection = fc;
            this.stream = is;
            this.position = 0;
            markPosition = 0;
            markedInStream = false;
            this.name = "bipis" + (fc != null ? new StringBuffer("[").append(fc.getName()).append(']').toString() : "");
            exceptional = false;
        }
        catch (final IOException ioe) {
            throw rethrow(ioe);
        }
        finally {
            if (exceptional) {
                AppUtils.closeInput(is);
                if (this.ownsConnection) {
                    AppUtils.closeConnection(fc);
                }
            }
        }
    }

    public final void setMarkable(boolean markable)
    {
        this.markable = markable;
    }

    private synchronized boolean ensureBuffer()
    {
        if (buffer != null) {
            return true;
        }
        if (stream == null || (cache != null && !cache.tryAllocate(bufferSize, name))) {
            return false;
        }
        buffer = new LimitedInputStream(stream, bufferSize);
        markedInBuffer = false;
        return true;
    }

    private synchronized void releaseBuffer()
    {
        if (buffer == null) {
            return;
        }
        AppUtils.closeInput(buffer);
        if (cache != null) {
            cache.release(bufferSize, name);
        }
        buffer = null;
    }

    /**
     * Reads a single byte, through the buffer when one is available.
     */
    public final synchronized int read() throws IOException
    {
        int result;
        if (ensureBuffer()) {
            result = buffer.read();
        }
        else if (stream == null) {
            if (!closed) {
                return -1;
            }
            throw new IOException("bipis closed");
        }
        else {
            result = stream.read();
        }
        if (result != -1) {
            ++position;
        }
        return result;
    }

    /**
     * Reads up to len bytes, through the buffer when one is available.
     */
    public final synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (b == null) {
            throw new NullPointerException();
        }
        else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0) {
            return 0;
        }
        int result = 0;
        if (ensureBuffer()) {
            int need = len;
            int na;
            do {
                na = buffer.read(b, off, len);
                if (na > 0) {
                    need -= na;
                    result += na;
                    off += na;
                    len -= na;
                }
            } while (na > 0 && need > 0);
        }
        else if (stream == null) {
            if (!closed) {
                return -1;
            }
            throw new IOException("bipis closed");
        }
        else {
            result = stream.read(b, off, len);
        }
        if (result <= 0) {
            return -1;
        }
        position += result;
        return result;
    }

    /**
     * Skips the specified number of bytes.
     */
    public final long skip(long n) throws IOException
    {
        long skip = 0;
        if (n > 0) {
            if (buffer != null) {
                skip = buffer.skip(n);
                position += skip;
                return skip;
            }
            else if (stream != null) {
                skip = stream.skip(n);
                position += skip;
                return skip;
            }
            else if (!closed) {
                return 0;
            }
            throw new IOException("bipis closed");
        }
        return 0;
    }

    /**
     * Mark is supported when backed by a file connection, or when the buffer
     * or the stream supports it.
     */
    public final boolean markSupported()
    {
        if (connection != null) {
            return true;
        }
        if (buffer != null && buffer.markSupported()) {
            return true;
        }
        if (stream != null && stream.markSupported()) {
            return true;
        }
        return false;
    }

    /**
     * Marks the current position in the buffer if possible, else in the
     * stream; a file connection also remembers the position for reopening.
     */
    public final void mark(int readlimit)
    {
        markPosition = position;
        if (markLimit != 0) {
            // Release the cache space reserved by an earlier mark.
            if (cache != null) {
                cache.release(markLimit, name);
            }
            markLimit = 0;
        }
        markedInBuffer = false;
        markedInStream = false;
        if (markable && ensureBuffer() && buffer != null && buffer.markSupported() && (cache == null || cache.tryAllocate(readlimit, name))) {
            markLimit = readlimit;
            buffer.mark(readlimit);
            markedInBuffer = true;
        }
        if (!markedInBuffer && stream != null && stream.markSupported()) {
            stream.mark(readlimit);
            markedInStream = true;
        }
    }

    /**
     * Resets to the mark, reopening the file connection if the buffer or the
     * stream cannot reset.  Closes this stream if the marked position cannot
     * be reached again.
     */
	public final void reset()
    {
        try {
            try {
    	        if (buffer != null && markedInBuffer) {
    	            buffer.reset();
    	            position = markPosition;
    	            return;
    	        }
    	        else if (stream != null && markedInStream) {
    	            releaseBuffer();
    	            stream.reset();
    	            position = markPosition;
    	            return;
    	        }
            }
            catch (final IOException ioe) {
                // Without a connection there is nothing to reopen.
                if (connection == null) {
                    throw ioe;
                }
            }
            if (connection == null) {
                throw new IOException("no mark to reset to");
            }
            releaseBuffer();

            // Reopen the file and skip forward to the marked position.
            AppUtils.closeInput(stream);
            stream = null;
            position = 0;
            try {
                if (connection != null && connection.exists()) {
                    stream = connection.openInputStream();
                    AppUtils.skipFully(stream, markPosition);
                    position = markPosition;
                }
            }
            catch (final IOException ioe) {
                return;
            }
            finally {
                if (position != markPosition) {
                    close();
                }
            }
        }
        catch (final IOException ioe) {
            throw rethrow(ioe);
        }
    }

    /**
     * Releases the buffer and closes the stream, and the connection if this
     * object opened it.
     */
    public final void close()
    {
        closed = true;
        if (markLimit != 0) {
            if (cache != null) {
                cache.release(markLimit, name);
            }
            markLimit = 0;
        }
        releaseBuffer();

        AppUtils.closeInput(stream);
        if (ownsConnection) {
            AppUtils.closeConnection(connection);
        }
        this.stream = null;
        this.connection = null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
