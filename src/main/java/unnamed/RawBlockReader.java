package unnamed;

import java.io.EOFException;
import java.io.InputStream;

/**
 * Default block reader that reads an entry's bytes into a byte array.
 */
final class RawBlockReader implements BlockReader
{
    private final ResourceCache cache;

    RawBlockReader(final ResourceCache cache)
    {
        this.cache = cache;
    }

    /**
     * Returns exactly length bytes; a shorter stream throws EOFException instead of returning a
     * partly filled array.
     */
    public final Object readBlock(final InputStream in, final int length) throws EOFException
    {
        byte [] buf = new byte[length];
        if(AppUtils.readInto(in, buf) != buf.length) {
            throw new EOFException();
        }
        return buf;
    }
} // RawBlockReader
