package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The buffer where a WbxmlWriter builds its frames before they go out.
 * Frames are kept uncompressed, so there are no compression blocks to close or flush.
 */
public final class FrameBuffer extends OutputStream {

    public final ByteArrayBuffer bytes = new ByteArrayBuffer(4096);

    /** The handler of the connection's frame MACs, or null before login. */
    ConnectionHandler handler;

    public FrameBuffer(ConnectionHandler handler) {
        this.handler = handler;
    }

    public final void write(int b) {
        bytes.write(b);
    }

    public final void write(byte[] data) {
        bytes.write(data, 0, data.length);
    }

    public final void write(byte[] data, int offset, int length) {
        bytes.write(data, offset, length);
    }

    /** Copies up to max bytes of in into the buffer. @return the count copied, -1 at the end of in */
    public final int copyFrom(InputStream in, int max) throws IOException {
        byte[] chunk = new byte[Math.min(max, 4096)];
        int total = 0;
        while (total < max) {
            int n = in.read(chunk, 0, Math.min(chunk.length, max - total));
            if (n == -1) {
                return total == 0 ? -1 : total;
            }
            bytes.write(chunk, 0, n);
            total += n;
        }
        return total;
    }

    public final void reset() {
        bytes.reset();
    }

    public final boolean isCompressing() {
        return false;
    }

    public final void closeBlock() {
    }

    public final void flushBlock() {
    }
}
