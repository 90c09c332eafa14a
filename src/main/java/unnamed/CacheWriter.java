package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Writes decoded sound to a WAV file in the cache. The decoder writes the
 * 44-byte WAV header before it knows the length; on close the RIFF and data
 * sizes in the header are set to what was written.
 */
public final class CacheWriter extends OutputStream {

    private static final int HEADER_SIZE = 44;

    private final FileConnection file;
    private OutputStream out;
    private long written;

    public CacheWriter(FileConnection file, OutputStream out) {
        this.file = file;
        this.out = out;
    }

    public final void write(int b) throws IOException {
        this.out.write(b);
        this.written++;
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        this.out.write(b, off, len);
        this.written += len;
    }

    public final void flush() throws IOException {
        this.out.flush();
    }

    public final void close() throws IOException {
        if (this.out == null) {
            return;
        }
        this.out.flush();
        this.out = null;
        if (this.written < HEADER_SIZE) {
            return;
        }
        patchSize(4, this.written - 8);
        patchSize(40, this.written - HEADER_SIZE);
    }

    private void patchSize(long offset, long size) throws IOException {
        byte[] le = new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)};
        OutputStream patch = null;
        try {
            patch = this.file.openOutputStream(offset);
            patch.write(le);
            patch.flush();
        } finally {
            AppUtils.closeOutput(patch);
        }
    }
}
