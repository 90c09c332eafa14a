package com.nokia.notifications.installer.impl;

final class ProgressInputStreamClosure implements Runnable {
    /**
     * Fixed at 500 ms; the constructor's intervalMillis argument has no effect.
     */
    private final int updateIntervalMillis = 500;

    /**
     * Listener to whom the progress of the
     * reading is sent every {@link #updateIntervalMillis} milliseconds.
     */
    private final DownloadListener listener;

    /**
     * Reports the number of kilobytes read from the given stream
     * to the {@link DownloadListener} at regular intervals.
     *
     * @param stream the ProgressInputStream from which the downloading progress
     *               will be sent
     * @param intervalMillis not used; the interval is always 500 milliseconds
     * @param listener observer of the download progress
     */
    ProgressInputStreamClosure(final ProgressInputStream stream, final int intervalMillis, final DownloadListener listener) {
        this.stream = stream;
        this.listener = listener;
    }

    final private ProgressInputStream stream;

    public final void run() {
        while (!ProgressInputStream.isQuit(stream)) {

            synchronized (this) {
                try {
                    wait(updateIntervalMillis);
                } catch (InterruptedException e) {
                }
            }

            // Checked again after the wait, so no progress is reported once the stream has quit.
            if (ProgressInputStream.isQuit(stream))
                return;

            // Whole kilobytes, rounded down: 1500 bytes gives 1, 2048 gives 2, 1023 gives 0.
            final int bytesRead = ProgressInputStream.getBytesRead(stream);
            // Report zero when nothing has been read yet.
            final int bytesReadKB = bytesRead > 0 ? bytesRead / 1024 : 0;

            listener.jarDownloadProgress(bytesReadKB);
        }
    }
}
