package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A pipe between the thread that decodes a voice note and the player that
 * plays the decoded sound: the decoder writes into it, the player reads from
 * it, each waiting for the other when the buffer is full or empty. It keeps
 * counts for the log (see the STAT_ indexes of {@link #getStats()}).
 */
public final class OpusBuffer {

    public static final int STAT_WRITTEN = 0;
    public static final int STAT_READ = 1;
    public static final int STAT_WRITE_STALLS = 2;
    public static final int STAT_WRITE_STALL_TIME = 3;
    public static final int STAT_READ_STALLS = 4;
    public static final int STAT_READ_STALL_TIME = 5;
    public static final int STAT_BUFFER_USED = 6;
    public static final int STAT_BUFFER_PEAK = 7;
    public static final int STAT_BUFFER_CAPACITY = 8;

    private byte[] data;
    private final boolean waitWhenFull;
    private int readPos;
    private int used;
    private boolean writerClosed;
    private final long[] stats = new long[9];

    /**
     * @param capacity     bytes held at most (while waitWhenFull)
     * @param waitWhenFull true to make the writer wait for the reader, false to let the buffer grow
     */
    public OpusBuffer(int capacity, boolean waitWhenFull) {
        this.data = new byte[capacity];
        this.waitWhenFull = waitWhenFull;
        this.stats[STAT_BUFFER_CAPACITY] = capacity;
    }

    /** Empties the buffer for decoding the clip again. */
    public final synchronized void reset() {
        this.readPos = 0;
        this.used = 0;
        this.writerClosed = false;
        for (int i = 0; i < this.stats.length; i++) {
            this.stats[i] = 0L;
        }
        this.stats[STAT_BUFFER_CAPACITY] = this.data.length;
        notifyAll();
    }

    /** True once the writer has closed and the reader has taken everything. */
    public final synchronized boolean isExhausted() {
        return this.writerClosed && this.used == 0;
    }

    public final synchronized long[] getStats() {
        long[] copy = new long[this.stats.length];
        System.arraycopy(this.stats, 0, copy, 0, copy.length);
        copy[STAT_BUFFER_USED] = this.used;
        return copy;
    }

    public final InputStream openInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return take(b, off, len);
            }

            public int available() {
                synchronized (OpusBuffer.this) {
                    return OpusBuffer.this.used;
                }
            }
        };
    }

    public final OutputStream openOutputStream() {
        synchronized (this) {
            this.writerClosed = false;
        }
        return new OutputStream() {
            public void write(int b) throws IOException {
                put(new byte[]{(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                put(b, off, len);
            }

            public void close() {
                closeWriter();
            }
        };
    }

    private synchronized void closeWriter() {
        this.writerClosed = true;
        notifyAll();
    }

    private synchronized int take(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (this.used == 0 && !this.writerClosed) {
            this.stats[STAT_READ_STALLS]++;
            long since = System.currentTimeMillis();
            try {
                while (this.used == 0 && !this.writerClosed) {
                    wait();
                }
            } catch (InterruptedException e) {
                throw new IOException(e.toString());
            }
            this.stats[STAT_READ_STALL_TIME] += System.currentTimeMillis() - since;
        }
        if (this.used == 0) {
            return -1;
        }
        int n = Math.min(len, this.used);
        int first = Math.min(n, this.data.length - this.readPos);
        System.arraycopy(this.data, this.readPos, b, off, first);
        System.arraycopy(this.data, 0, b, off + first, n - first);
        this.readPos = (this.readPos + n) % this.data.length;
        this.used -= n;
        this.stats[STAT_READ] += n;
        notifyAll();
        return n;
    }

    private synchronized void put(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (this.writerClosed) {
                throw new IOException("buffer closed");
            }
            if (this.used == this.data.length) {
                if (this.waitWhenFull) {
                    this.stats[STAT_WRITE_STALLS]++;
                    long since = System.currentTimeMillis();
                    try {
                        while (this.used == this.data.length && !this.writerClosed) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        throw new IOException(e.toString());
                    }
                    this.stats[STAT_WRITE_STALL_TIME] += System.currentTimeMillis() - since;
                    continue;
                }
                grow();
            }
            int writePos = (this.readPos + this.used) % this.data.length;
            int n = Math.min(len, Math.min(this.data.length - this.used, this.data.length - writePos));
            System.arraycopy(b, off, this.data, writePos, n);
            this.used += n;
            off += n;
            len -= n;
            this.stats[STAT_WRITTEN] += n;
            if (this.used > this.stats[STAT_BUFFER_PEAK]) {
                this.stats[STAT_BUFFER_PEAK] = this.used;
            }
            notifyAll();
        }
    }

    private void grow() {
        byte[] bigger = new byte[this.data.length * 2];
        int first = Math.min(this.used, this.data.length - this.readPos);
        System.arraycopy(this.data, this.readPos, bigger, 0, first);
        System.arraycopy(this.data, 0, bigger, first, this.used - first);
        this.data = bigger;
        this.readPos = 0;
        this.stats[STAT_BUFFER_CAPACITY] = bigger.length;
    }
}
