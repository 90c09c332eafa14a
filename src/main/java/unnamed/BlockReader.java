package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Callback for reading the resource entries or blocks from ResourceCache.
 */
public interface BlockReader {
    /**
     * Reads an entry from the given input stream.
     *
     * @param in <code>InputStream</code> positioned at the start of the entry
     * @param length <code>int</code> number of bytes in the entry
     */
    public Object readBlock(InputStream in, int length) throws IOException;
}
