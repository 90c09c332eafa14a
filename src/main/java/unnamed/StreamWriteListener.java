package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Gets each chunk of a stream as it is copied, and can stop the copy.
 */
public interface StreamWriteListener {

    public void write(OutputStream out, byte[] data, int offset, int length) throws IOException;

    public boolean isCancelled();
}
