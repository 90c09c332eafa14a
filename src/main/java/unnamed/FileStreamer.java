package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Copies a part of a file in chunks, handing each chunk to a listener that
 * writes it on (and may hash it or encrypt it).
 */
public final class FileStreamer {

    /**
     * Copies the file at path from start to end (-1: to its end).
     *
     * @param out      where the listener writes the chunks
     * @param job      the copy stops when it is cancelled
     * @param listener gets each chunk; the copy stops when it is cancelled
     * @return the number of bytes copied
     */
    public static long copyTo(OutputStream out, int chunkSize, String path, long end, long start, Cancelable job, StreamWriteListener listener) throws IOException {
        FileConnection file = null;
        InputStream in = null;
        try {
            file = AppUtils.openFileConnection(path, 1);
            in = file.openInputStream();
            if (start > 0L) {
                AppUtils.skipFully(in, start);
            }
            byte[] buffer = new byte[chunkSize];
            long position = start;
            while (end < 0L || position < end) {
                if (job != null && job.isCancelled() || listener.isCancelled()) {
                    break;
                }
                int want = end < 0L ? chunkSize : (int) Math.min((long) chunkSize, end - position);
                int n = in.read(buffer, 0, want);
                if (n < 0) {
                    break;
                }
                listener.write(out, buffer, 0, n);
                position += n;
            }
            return position - start;
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeConnection(file);
        }
    }
}
