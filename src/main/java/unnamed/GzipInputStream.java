package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data of a gzip stream (RFC 1952): the header is skipped on the
 * first read, the deflate data after it is decompressed.
 */
public final class GzipInputStream extends InputStream {

    private static final int FHCRC = 2;
    private static final int FEXTRA = 4;
    private static final int FNAME = 8;
    private static final int FCOMMENT = 16;

    private final InputStream in;
    private DeflateInputStream data;

    public GzipInputStream(InputStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (data == null) {
            readHeader();
            data = new DeflateInputStream(in, new DeflateWindow(32768));
        }
        return data.read(b, off, len);
    }

    public final void close() throws IOException {
        in.close();
    }

    private void readHeader() throws IOException {
        if (readByte() != 0x1f || readByte() != 0x8b) {
            throw new IOException("not in gzip format");
        }
        if (readByte() != 8) {
            throw new IOException("unknown gzip compression method");
        }
        int flags = readByte();
        // modification time, extra flags, operating system
        for (int i = 0; i < 6; i++) {
            readByte();
        }
        if ((flags & FEXTRA) != 0) {
            int length = readByte() | (readByte() << 8);
            for (int i = 0; i < length; i++) {
                readByte();
            }
        }
        if ((flags & FNAME) != 0) {
            while (readByte() != 0) {
            }
        }
        if ((flags & FCOMMENT) != 0) {
            while (readByte() != 0) {
            }
        }
        if ((flags & FHCRC) != 0) {
            readByte();
            readByte();
        }
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("unexpected end of gzip header");
        }
        return b;
    }
}
