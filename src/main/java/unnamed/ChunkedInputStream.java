package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a body sent with "Transfer-Encoding: chunked": the chunks' data, without the
 * chunk sizes; the stream ends with the last (empty) chunk.
 */
public final class ChunkedInputStream extends InputStream {
    private InputStream in;
    private int chunkLeft = 0;
    private boolean started = false;
    private boolean finished = false;

    public ChunkedInputStream(InputStream in) {
        this.in = in;
    }

    /** Makes sure there is data left in the current chunk. @return false at the end of the body */
    private boolean nextChunk() throws IOException {
        if (finished) {
            return false;
        }
        if (chunkLeft > 0) {
            return true;
        }
        if (started) {
            // the CR LF after the data of the chunk
            readLine();
        }
        started = true;
        String line = readLine();
        int ext = line.indexOf(';');
        if (ext != -1) {
            line = line.substring(0, ext);
        }
        try {
            chunkLeft = Integer.parseInt(line.trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException(new StringBuffer("invalid chunk size: ").append(line).toString());
        }
        if (chunkLeft < 0) {
            throw new IOException(new StringBuffer("invalid chunk size: ").append(line).toString());
        }
        if (chunkLeft == 0) {
            // trailer headers up to the empty line
            while (readLine().length() > 0) {
            }
            finished = true;
            return false;
        }
        return true;
    }

    private String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new EOFException("chunked body ended early");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    public final int read() throws IOException {
        if (!nextChunk()) {
            return -1;
        }
        int c = in.read();
        if (c == -1) {
            throw new EOFException("chunked body ended early");
        }
        chunkLeft--;
        return c;
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!nextChunk()) {
            return -1;
        }
        int n = in.read(b, off, Math.min(len, chunkLeft));
        if (n == -1) {
            throw new EOFException("chunked body ended early");
        }
        chunkLeft -= n;
        return n;
    }

    public final int available() throws IOException {
        if (finished) {
            return 0;
        }
        return Math.min(in.available(), chunkLeft);
    }

    public final void close() throws IOException {
        finished = true;
        in.close();
    }
}
