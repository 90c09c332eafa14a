/*
 * Input filter that passes reads through and reports each delivered byte count to the
 * ConnectionManager's UsageStats, tagged with the direction given at construction and with
 * ChatConnectionRunner.isAvailable() sampled at that moment. End of stream and zero counts add
 * nothing. If no manager instance exists at construction, this is logged and counting is skipped
 * for the stream's lifetime.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends FilteredInputStream {
    private int direction;
    private ConnectionManager stats;

    public CountingInputStream(InputStream input, int direction) {
        super(input);
        this.direction = direction;
        this.stats = ConnectionManager.getInstance();
        if (stats == null) {
            AppUtils.logEntry(704143472942929122L,
                    new Object[]{});
        }
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns without touching the underlying stream.
        if (length == 0) {
            return 0;
        }
        int bytesRead = super.read(buffer, offset, length);
        if (bytesRead == -1) {
            return -1;
        }
        if (stats != null) {
            boolean available = ChatConnectionRunner.isAvailable();
            UsageStats tracker = stats.settings;
            tracker.addReceived(bytesRead, direction, available);
        }
        return bytesRead;
    }

    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public final int read() throws IOException {
        int byteRead = super.read();
        if (byteRead != -1 && stats != null) {
            boolean available = ChatConnectionRunner.isAvailable();
            UsageStats tracker = stats.settings;
            tracker.addReceived(1L, direction, available);
        }
        return byteRead;
    }

    public final long skip(long frameLength) throws IOException {
        long skipped = super.skip(frameLength);
        // Only bytes actually skipped are counted, so a zero or negative result adds nothing.
        if (skipped > 0L && stats != null) {
            boolean available = ChatConnectionRunner.isAvailable();
            UsageStats tracker = stats.settings;
            tracker.addReceived(skipped, direction, available);
        }
        return skipped;
    }
}
