package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that passes everything on to another one; subclasses change what
 * they need (CLDC has no FilterInputStream).
 */
public class FilteredInputStream extends InputStream {

    protected InputStream in;

    public FilteredInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b) throws IOException {
        return in.read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
