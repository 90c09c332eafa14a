package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Mark and reset support. After mark(limit), up to limit bytes read from the source are copied
 * into a buffer so reset can replay them.
 */
public final class ResettableInputStream extends InputStream {
    private InputStream in;
    private int readLimit;
    /**
     * -1 means nothing is being replayed; after reset it runs from 0 up to bufferCount.
     */
    private int bufferPos;
    private int bufferCount;
    private byte[] buffer;

    public ResettableInputStream(InputStream in) {
        bufferPos = -1;
        bufferCount = 0;
        readLimit = 0;
        if (in == null) {
            throw new NullPointerException("ResettableInputStream: inputstream cannot be null");
        }
        this.in = in;
    }

    /**
     * read declares no checked exceptions, so source IOExceptions are rethrown unchecked.
     */
    public final synchronized int read() {
        try {
            int result;
            // Use internal buffer for reading.
            if (buffer != null && bufferPos >= 0 && bufferPos < bufferCount) {
                result = buffer[bufferPos++] & 0xFF;
            }
            else {
                result = in.read();
                // Cache read results when active internal buffer exists.
                if (result >= 0 && buffer != null && bufferCount < buffer.length) {
                    buffer[bufferCount++] = (byte) result;
                    // During replay the position stays at the end, so freshly read bytes are not
                    // served again.
                    if (bufferPos >= 0) {
                        bufferPos = bufferCount;
                    }
                }
                // If readlimit ended free the buffer. No need to cache any more.
                if (buffer != null && readLimit <= 0) {
                    buffer = null;
                    bufferPos = -1;
                    bufferCount = 0;
                }
                if (readLimit > 0) {
                    --readLimit;
                }
            }
            return result;
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int cached = 0;

        // Use internal buffer for reading.
        if (buffer != null && bufferPos >= 0 && bufferPos < bufferCount) {
            cached = bufferCount - bufferPos;
            if (len < cached) {
                cached = len;
            }
            // Copy data from buffer to array
            System.arraycopy(buffer, bufferPos, b, off, cached);
            bufferPos += cached;
            off += cached;
            len -= cached;
        }
        if (len > 0) {
            int read = in.read(b, off, len);
            // Copy data to internal buffer if internal buffer is active.
            if (read > 0 && buffer != null && bufferCount < buffer.length) {
                int bufferAvailable = buffer.length - bufferCount;
                int toCache = read < bufferAvailable ? read : bufferAvailable;
                System.arraycopy(b, off, buffer, bufferCount, toCache);
                bufferCount += toCache;
                if (bufferPos >= 0) {
                    bufferPos = bufferCount;
                }
            }
            // If readlimit ended free the buffer. No need to cache any more.
            if (readLimit <= 0 && buffer != null) {
                buffer = null;
                bufferPos = -1;
                bufferCount = 0;
            }
            if (read > 0) {
                cached += read;
                if (readLimit >= read) {
                    readLimit -= read;
                }
            }
            else {
                // -1 only when neither the buffer nor the source gave a byte.
                cached = cached > 0 ? cached : -1;
            }
        }
        return cached;
    }

    public final int available() throws IOException {
        int available = 0;
        if (buffer != null && bufferPos >= 0 && bufferPos < bufferCount) {
            available = bufferCount - bufferPos;
        }
        // A negative count from the source is ignored rather than subtracted.
        int inAvailable = in.available();
        if (inAvailable > 0) {
            return available + inAvailable;
        }
        return available;
    }

    public final long skip(long n) throws IOException {
        if (n <= 0L) {
            return 0L;
        }
        long skipped = 0L;
        // Skip from internal buffer if active
        if (buffer != null && bufferPos >= 0 && bufferPos < bufferCount && (skipped = bufferCount - bufferPos) > 0L) {
            if (n < skipped) {
                skipped = n;
            }
            bufferPos += (int) skipped;
            n -= skipped;
        }
        // Skip from indata if skip size was not cached
        if (n > 0L) {
            // Read through the internal buffer while it is active so skipped bytes are cached
            while (n > 0L && buffer != null && read() >= 0) {
                skipped++;
                n--;
            }
            if (n > 0L) {
                skipped += in.skip(n);
            }
        }
        return skipped;
    }

    public final boolean markSupported() {
        return true;
    }

    /**
     * A non-positive limit keeps any earlier mark. A new mark discards bytes buffered for the
     * previous one.
     */
    public final synchronized void mark(int readLimit) {
        if (readLimit > 0) {
            this.readLimit = readLimit;
            // Allocate buffer for limit bytes and just write data on subsequent reads
            buffer = new byte[readLimit];
            bufferCount = 0;
            bufferPos = -1;
        }
    }

    /**
     * Replays from the first byte read after mark. The IOException escapes through sneakyThrow
     * because this override declares none.
     */
    public final synchronized void reset() {
        try {
            if (buffer == null) {
                throw new IOException("Reset called when read limit:" + readLimit);
            }
            // Just reset == set buffer position to 0
            bufferPos = 0;
        }
        catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A second close does not touch the source again.
     */
    public final synchronized void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
        buffer = null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
