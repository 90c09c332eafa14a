/*
 * Collects bytes in a fixed 256-byte array and passes them to the wrapped stream in blocks, not
 * one call per write. Every write overload ends in write(byte[],int,int), which fills the array
 * and empties it into the wrapped stream whenever it becomes full; flush and close push out
 * whatever is left.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class BufferedOutput extends OutputStream {
    private final int bufferSize;
    private final OutputStream out;
    private final byte[] buf;
    /**
     * Reused one-byte array so that write(int) can go through the block path without allocating.
     */
    private final byte[] singleByte;
    /**
     * Number of pending bytes at the front of buf, from 0 to 256; flushBuffer resets it to 0.
     */
    private int count;

    public BufferedOutput(OutputStream outputStream, int bufferSize) {
        this.out = outputStream;
        this.bufferSize = 256;
        this.buf = new byte[256];
        this.singleByte = new byte[1];
        this.count = 0;
    }

    /**
     * An IOException from the final flush is dropped, and the finally block closes the wrapped
     * stream whether or not that flush succeeded.
     */
    public final void close() {
        try {
            flush();
        } catch (IOException e) {
        } finally {
            FileUtil.closeQuietly(this.out);
        }
    }

    public final void flush() throws IOException {
        flushBuffer();
        this.out.flush();
    }

    /**
     * Each pass copies as much as fits into the free space and flushes once the array is full.
     * Example: count 200, length 100: 56 bytes fill the array, it is flushed, then the other 44
     * are copied and stay pending. A length of 0 or less writes nothing.
     */
    public final void write(byte[] data, int offset, int length) throws IOException {
        while (length > 0) {
            if (length <= this.bufferSize - this.count) {
                System.arraycopy(data, offset, this.buf, this.count, length);
                this.count += length;
                length = 0;
            } else {
                int chunkSize = this.bufferSize - this.count;
                System.arraycopy(data, offset, this.buf, this.count, chunkSize);
                this.count += chunkSize;
                offset += chunkSize;
                length -= chunkSize;
            }

            if (this.count == this.bufferSize) {
                flushBuffer();
            }
        }
    }

    public final void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    public final void write(int byteValue) throws IOException {
        this.singleByte[0] = (byte) byteValue;
        write(this.singleByte, 0, 1);
    }

    /**
     * Writes only the filled prefix of buf and does not flush the wrapped stream; flush() does
     * that afterwards.
     */
    private final void flushBuffer() throws IOException {
        if (this.count > 0) {
            this.out.write(this.buf, 0, this.count);
            this.count = 0;
        }
    }
}
