package com.nokia.notifications.installer.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read through it; a monitor thread can
 * report the count to a {@link DownloadListener} until the stream is closed.
 */
final class ProgressInputStream extends InputStream {

    private final InputStream in;

    private volatile int bytesRead;

    private volatile boolean quit;

    ProgressInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Starts a thread that reports the kilobytes read to the listener every
     * 500 milliseconds until the stream is closed.
     */
    final void startMonitor(DownloadListener listener, int intervalMillis) {
        new Thread(new ProgressInputStreamClosure(this, intervalMillis, listener)).start();
    }

    public final int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            bytesRead++;
        }
        return b;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }

    public final void close() throws IOException {
        quit = true;
        in.close();
    }

    static boolean isQuit(ProgressInputStream stream) {
        return stream.quit;
    }

    static int getBytesRead(ProgressInputStream stream) {
        return stream.bytesRead;
    }
}
