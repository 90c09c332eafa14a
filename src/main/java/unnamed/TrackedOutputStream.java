/*
 * Wraps an output stream and counts, in FileConnectionImpl.fallbackCount, the streams opened but
 * not yet closed. It logs each new high above 20, and ioErrorCount records the highest value
 * logged. close reports any failure as an IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class TrackedOutputStream extends FilteredOutputStream {
    private boolean closed = false;

    public TrackedOutputStream(final OutputStream base, final String path) {
        super(base);
        // Count open streams and log each new high once more than 20 are open
        FileConnectionImpl.fallbackCount++;
        // Example: after a log at 21, ioErrorCount is 21, so the next log comes only once 22
        // streams are open at the same time.
        if (FileConnectionImpl.fallbackCount > 20 && FileConnectionImpl.ioErrorCount < FileConnectionImpl.fallbackCount) {
            FileConnectionImpl.ioErrorCount = FileConnectionImpl.fallbackCount;
            AppUtils.logEntry(7927110307691326008L, new Object[]{new StringBuffer().append(FileConnectionImpl.fallbackCount).toString(), new StringBuffer().append(path).toString()});
        }
    }

    public final void close() throws IOException {
        final boolean wasClosed = this.closed;
        this.closed = true;
        try {
            super.close();
            if (!wasClosed) {
                FileConnectionImpl.fallbackCount--;
            }
        }
        catch (Throwable e) {
            // Only the first close call counts and logs a failure; repeat calls just rethrow it.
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
