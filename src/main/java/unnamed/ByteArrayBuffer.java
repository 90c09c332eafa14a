package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that gives access to its bytes in place.
 */
public final class ByteArrayBuffer extends ByteArrayOutputStream {

    public ByteArrayBuffer() {
        super();
    }

    public ByteArrayBuffer(int size) {
        super(size);
    }

    /** The buffer itself; the first getCount() bytes are valid. */
    public final byte[] getBuffer() {
        return buf;
    }

    public final int getCount() {
        return count;
    }
}
