package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Output stream which buffers writes in a cache-allocated buffer when space
 * is available, and otherwise writes straight through to the underlying
 * stream.  Closing it also closes the underlying stream.
 */
public final class BufferedOut extends OutputStream
{
    /**
     * The name of the stream (used by the cache to keep track of who has
     * allocated what buffer).
     */
    private final String name;
    /**
     * The cache the buffer is allocated from, may be null.
     */
    private MemoryBudget cache;

    private FileConnection connection;
    private boolean ownsConnection = false;

    /**
     * The FileConnection constructor leaves this at 256.
     */
    private int bufferSize = 256;

    private OutputStream stream;
    private ChunkBuffer buffer;

    // Free space left in the buffer.
    private int bufferRemaining;
    
    /**
     * Creates a stream writing to the given FileConnection, creating the file
     * if it does not exist.
     * 
     * @param fc the FileConnection to write to
     * @param offset the offset to start writing at; negative values count back
     *            from the end of the file, -1 meaning the end
     */
    public BufferedOut(final int maxSize, final FileConnection fc, final long offset, MemoryBudget adapter)
    {
    	connection = fc;
    	cache = adapter;
    	open(offset);
        name = "bipos" + new StringBuffer("[").append(connection.getName()).append(']').toString();
    }
    
    /**
     * Creates a stream writing to the given OutputStream.
     * 
     * @param os the OutputStream to write to, must not be null
     * @param maxSize the buffer size
     */
    public BufferedOut(final int maxSize, final OutputStream os, MemoryBudget adapter)
    {
        if (os == null) {
            throw new NullPointerException("BufferedIfPossibleOutputStream cannot " +
                "take os=null argument");
        }
        bufferSize = maxSize;

        stream = os;
        cache = adapter;
        name = "bipos";
    }
    
    private void open(long offset)
    {
        try {
            long have;
            // fileSize() returns -1 for a missing file. The file is then created and treated as
            // empty.
            if ((have = connection.fileSize()) == -1) {
                connection.create();
                have = 0;
            }

            // negative offsets count back from the end of the file.
            if (offset < 0 && (offset += have + 1) < 0) {
                throw new EOFException("bipos open offset " + offset + " past EOF " + have);
            }
            else if (offset > have) {
                throw new EOFException("bipos open offset " + offset + " past EOF " + have);
            }
            
            stream = connection.openOutputStream(offset);
        }
        catch (final IOException ioe) {
            // Lets the IOException leave the constructor without a throws clause.
            throw rethrow(ioe);
        }
    }

    /**
     * public write all
     */
    public synchronized void write(final byte[] src) throws IOException
    {
        write(src, 0, src.length);
    }

    /**
     * public write part
     */
    public synchronized void write(final byte[] src, final int firstIndex, final int len) throws IOException
    {
        if (stream == null) {
            throw new IOException(name + " closed");
        }
        else if (src == null) {
            throw new NullPointerException();
        }
        else if (firstIndex < 0 || firstIndex > src.length || len < 0
        	|| (firstIndex + len) > src.length || (firstIndex + len) < 0) {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0) {
            return;
        }
        
        // A write larger than the buffer or its free space never goes into the buffer. The
        // buffered bytes are written out first so the output keeps the order of the calls.
        if (ensureCapacity(len)) {
            buffer.write(src, firstIndex, len);
            bufferRemaining -= len;
        }
        else {
            // Flush the buffered data first, then write directly.
            if (buffer != null) {
                buffer.flushTo(stream);
                stream.flush();

                buffer.reset();
                bufferRemaining = bufferSize;
            }
        
            stream.write(src, firstIndex, len);
            stream.flush();
        }
    }

    /**
     * Writes a single byte.
     * 
     * @param b the byte to write
     */
    public synchronized void write(final int b) throws IOException
    {
        if (stream == null) {
            throw new IOException(name + " closed");
        }
        
        if (ensureCapacity(1)) {
            buffer.write(b);
            --bufferRemaining;
        }
        else {
            if (buffer != null) {
                buffer.flushTo(stream);
                stream.flush();

                buffer.reset();
                bufferRemaining = bufferSize;
            }
        
            stream.write(b);
            stream.flush();
        }
    }
    
    /**
     * Writes out the buffered data and flushes the underlying stream.
     */
    public synchronized void flush() throws IOException
    {
        if (stream == null) {
            throw new IOException(name + " closed");
        }
        
        if (buffer != null && stream != null) {
            buffer.flushTo(stream);
            buffer.reset();

            bufferRemaining = bufferSize;
        }
        
        stream.flush();
    }

    /**
     * Flushes and closes the buffer and the underlying stream, and the
     * connection if this object opened it.  A failed flush is reported after
     * everything has been closed.
     */
    public synchronized void close() throws IOException
    {
        // Each cache share is released once, because buffer is set to null below and a second
        // close skips this.
        if (buffer != null && cache != null) {
            cache.release(bufferSize, name);
        }
        
        String forError = null;
        if (stream != null) {
            try {
                flush();
            }
            catch (final Throwable t) {
                // Any failure is caught so the buffer, the stream and the connection are still
                // closed, and it is reported as an IOException at the end.
                forError = name + " blew up in flush during close: " + t;
            }
        }
        AppUtils.closeOutput(buffer);
        AppUtils.closeOutput(stream);
        this.buffer = null;
        // With stream null, later writes and flushes throw "closed" and a second close skips the
        // flush.
        this.stream = null;
        if (this.ownsConnection) {
            AppUtils.closeConnection(this.connection);
            this.connection = null;
        }
        if (forError != null) {
            throw new IOException(forError);
        }
    }

    /**
     * Allocates the buffer if needed and possible, and tells whether it has
     * room for the given number of bytes.
     */
    private synchronized boolean ensureCapacity(int required)
    {
        // The buffer is allocated on the first write that needs it, and only if the cache grants
        // bufferSize bytes. After a refusal, each later write asks again.
        if (this.buffer == null && (cache == null || cache.tryAllocate(bufferSize, name))) {
            buffer = new ChunkBuffer(bufferSize, bufferSize);
            bufferRemaining = bufferSize;
        }

        if (buffer != null && bufferRemaining >= required) {
            return true;
        }
        else {
            return false;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is erased, so the checked exception passes through unchanged. The
        // RuntimeException return type lets callers write "throw rethrow(...)" and satisfy the
        // compiler.
        throw (T) thrown;
    }
}
