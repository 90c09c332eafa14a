/*
 * Wraps an input stream and counts, in FileConnectionImpl.openCount, the streams opened but not
 * yet closed. It logs each new high above 20 and keeps that value in deleteCount.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class TrackedInputStream extends FilteredInputStream {
    private boolean closed = false;

    public TrackedInputStream(final InputStream base, final String path) {
        super(base);
        // Count open streams and log each new high once more than 20 are open
        FileConnectionImpl.openCount++;
        // Example: with deleteCount at 22, a 23rd open stream logs and raises it to 23. Closing
        // one stream and opening another only reaches 23 again, so nothing is logged.
        if (FileConnectionImpl.openCount > 20 && FileConnectionImpl.deleteCount < FileConnectionImpl.openCount) {
            FileConnectionImpl.deleteCount = FileConnectionImpl.openCount;
            AppUtils.logEntry(-788617471334694023L, new Object[]{new StringBuffer().append(FileConnectionImpl.openCount).toString(), new StringBuffer().append(path).toString()});
        }
    }

    public final void close() throws IOException {
        final boolean wasClosed = this.closed;
        this.closed = true;
        try {
            super.close();
            // If the first close throws, the count stays raised, since closed is already set and
            // later calls skip the decrement.
            if (!wasClosed) {
                FileConnectionImpl.openCount--;
            }
        }
        catch (Throwable e) {
            if (!wasClosed) {
                AppUtils.errorCount++;
                AppUtils.logEntry(-780871212993449396L, new Object[]{new StringBuffer().append(AppUtils.errorCount).toString(), e});
            }
            if (e instanceof IOException) {
                throw (IOException)e;
            }
            throw new IOException(new StringBuffer("system FC OS blew up: ").append(e).toString());
        }
    }
}
