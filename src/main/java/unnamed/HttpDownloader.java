package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Reads a media file (a local file, or one a download has stored) through a
 * sink, for its size and hash: the whole file, or only the byte ranges
 * given.
 */
public final class HttpDownloader {

    /**
     * @param out    passed on to the sink
     * @param end    where to stop when no ranges are given, -1 for the file's end
     * @param start  where to start when no ranges are given
     * @param ranges pairs of start and end offsets to read, the last end may be left out (to the file's end); null for start to end
     * @return the number of bytes read
     */
    public static long download(OutputStream out, int chunkSize, String path, long end, long start, long[] ranges, DigestingSink sink) throws IOException {
        if (ranges == null) {
            ranges = new long[]{start, end};
        }
        FileConnection file = null;
        InputStream in = null;
        long total = 0L;
        try {
            file = AppUtils.openFileConnection(path, 1);
            in = file.openInputStream();
            byte[] buffer = new byte[chunkSize];
            long position = 0L;
            for (int i = 0; i < ranges.length; i += 2) {
                long from = ranges[i];
                long to = i + 1 < ranges.length ? ranges[i + 1] : -1L;
                if (from > position) {
                    AppUtils.skipFully(in, from - position);
                    position = from;
                }
                while (to < 0L || position < to) {
                    int want = to < 0L ? chunkSize : (int) Math.min((long) chunkSize, to - position);
                    int n = in.read(buffer, 0, want);
                    if (n < 0) {
                        return total;
                    }
                    sink.write(out, buffer, 0, n);
                    position += n;
                    total += n;
                }
            }
            return total;
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeConnection(file);
        }
    }
}
