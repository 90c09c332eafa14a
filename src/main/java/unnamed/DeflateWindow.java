package unnamed;

/**
 * The sliding window of a deflate decompression: the last bytes written, which
 * back references copy from, and of these the ones not yet read out.
 */
public final class DeflateWindow {

    private final byte[] buffer;
    /** Where the next byte goes. */
    private int writePos;
    /** Bytes written but not yet read. */
    private int pending;
    /** Bytes written in all, up to the window size. */
    private int filled;

    /**
     * @param size the window size of the stream, a power of two up to 32768
     */
    public DeflateWindow(int size) {
        buffer = new byte[size];
    }

    /** Room for bytes before unread ones would be overwritten. */
    final int room() {
        return buffer.length - pending;
    }

    final int pending() {
        return pending;
    }

    final void put(int b) {
        buffer[writePos] = (byte) b;
        writePos = (writePos + 1) % buffer.length;
        pending++;
        if (filled < buffer.length) {
            filled++;
        }
    }

    /**
     * Copies count bytes from distance bytes back; count must not be more than
     * room().
     */
    final void copy(int distance, int count) throws java.io.IOException {
        if (distance > filled || distance <= 0) {
            throw new java.io.IOException("invalid distance " + distance);
        }
        int from = (writePos - distance + buffer.length) % buffer.length;
        for (int i = 0; i < count; i++) {
            put(buffer[from]);
            from = (from + 1) % buffer.length;
        }
    }

    /** Reads up to len unread bytes into b; returns how many. */
    final int read(byte[] b, int off, int len) {
        int n = Math.min(len, pending);
        int from = (writePos - pending + buffer.length) % buffer.length;
        for (int i = 0; i < n; i++) {
            b[off + i] = buffer[from];
            from = (from + 1) % buffer.length;
        }
        pending -= n;
        return n;
    }
}
