package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Uploads files to a server as one multipart/form-data POST (its body sent in
 * chunks, as its length is not known beforehand), on a thread of its own:
 * first the text fields (names and values), then the attachments.
 * Each attachment is a form field holding the first of its files that
 * exists, whole or in byte ranges. Subclasses see each chunk written
 * (transfer), read the answer (parseResponse) and are told the result
 * (onComplete).
 */
public class Uploader implements Runnable {

    private static final String BOUNDARY = "----LanvedorUploadBoundary7d93a1";
    private static final int CHUNK = 4096;

    private final String url;
    /** Attachments: {String[] files, long[] range (start, end), String field, String name, String type, long[] ranges}. */
    private final Vector parts = new Vector();
    /** Names of the text fields. */
    private final Vector fieldNames;
    /** Values of the text fields, in the order of the names. */
    private final Vector fieldValues;
    private final StringBuffer query = new StringBuffer();
    private Runnable monitor;
    private int priority = Thread.NORM_PRIORITY;

    /** Bytes sent so far. */
    public volatile long progress;

    public Uploader(String url, String field, String fileName, String contentType, String[] files, Vector fieldNames, Vector fieldValues) {
        this.url = url;
        this.fieldNames = fieldNames;
        this.fieldValues = fieldValues;
        attach(files, 0L, -1L, field, fileName, contentType);
    }

    /**
     * Adds an attachment: the first of files that exists, from start to end (-1: its end).
     *
     * @return the attachment's index
     */
    public final int attach(String[] files, long start, long end, String field, String fileName, String contentType) {
        this.parts.addElement(new Object[]{files, new long[]{start, end}, field, fileName, contentType, null});
        return this.parts.size() - 1;
    }

    /** Sends only the given byte ranges (pairs of start and end) of the attachment's file. */
    public final void setRange(int part, int file, long[] ranges) {
        ((Object[]) this.parts.elementAt(part))[5] = ranges;
    }

    /** Sends the attachment from start to end (-1: its end). */
    protected final void setPartRange(int part, long start, long end) {
        ((Object[]) this.parts.elementAt(part))[1] = new long[]{start, end};
    }

    /** Adds a parameter to the URL's query. */
    public final void addParam(String name, String value) {
        if (value == null) {
            return;
        }
        this.query.append(this.query.length() == 0 && this.url.indexOf('?') < 0 ? '?' : '&');
        this.query.append(DeviceInfo.urlEncode(name)).append('=').append(DeviceInfo.urlEncode(value));
    }

    /**
     * Sets a check run every second while sending; the check stops the upload
     * by clearing itself (setting null).
     */
    public final synchronized void setMonitor(int part, int file, Runnable monitor) {
        this.monitor = monitor;
    }

    public void updatePriority(int priority) {
        this.priority = priority;
    }

    /** True if the upload was stopped before its end (its check cleared itself): FileMediaSource.finish drops it then. */
    public boolean isFinished() {
        return isStopped();
    }

    public final void start() {
        Thread thread = new Thread(this);
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, this.priority)));
        thread.start();
    }

    /** Writes a chunk of an attachment. */
    public void transfer(OutputStream out, byte[] data, int offset, int length, int part, int file) throws IOException {
        out.write(data, offset, length);
        this.progress += length;
    }

    /** Reads the server's answer. */
    public void parseResponse(InputStream in, int status) {
        if (status != 200 && status != 206) {
            throw new IllegalStateException(new StringBuffer().append("HTTP ").append(status).toString());
        }
    }

    /** Told the result once the upload is over. */
    public void onComplete(boolean success, String fileName, Throwable error) {
        AppUtils.logEntry(4600917372740311558L, new Object[]{String.valueOf(success), String.valueOf(fileName), String.valueOf(error)});
    }

    protected String getUrl() {
        return new StringBuffer().append(this.url).append(this.query.toString()).toString();
    }

    public final void run() {
        HttpRequest request = null;
        String lastName = null;
        Throwable error = null;
        boolean success = false;
        Thread watchdog = null;
        try {
            request = new HttpRequest(getUrl(), HttpRequest.METHOD_POST, CHUNK);
            request.setRequestProperty(AppConstants.contentTypeHeader, new StringBuffer().append(AppConstants.multipartFormType).append("; boundary=").append(BOUNDARY).toString());
            request.setRequestProperty(AppConstants.transferEncodingHeader, AppConstants.chunkedValue);
            watchdog = startWatchdog();
            ChunkedOutputStream out = new ChunkedOutputStream(request.getOutputStream(), CHUNK);
            for (int i = 0; i < this.fieldNames.size(); i++) {
                StringBuffer field = new StringBuffer().append("--").append(BOUNDARY).append("\r\n");
                field.append("Content-Disposition: form-data; name=\"").append(this.fieldNames.elementAt(i)).append("\"\r\n\r\n");
                field.append(this.fieldValues.elementAt(i)).append("\r\n");
                out.write(AppUtils.encodeUtf8(field.toString(), false));
            }
            for (int i = 0; i < this.parts.size(); i++) {
                Object[] part = (Object[]) this.parts.elementAt(i);
                lastName = (String) part[3];
                sendPart(out, i, part);
            }
            out.write(AppUtils.encodeUtf8(new StringBuffer().append("--").append(BOUNDARY).append("--\r\n").toString(), false));
            out.finish();
            int status = request.getResponseCode();
            InputStream in = request.openInputStream();
            try {
                parseResponse(in, status);
            } finally {
                AppUtils.closeInput(in);
            }
            success = true;
        } catch (Throwable t) {
            error = t;
        } finally {
            if (watchdog != null) {
                watchdog.interrupt();
            }
            if (request != null) {
                request.close();
            }
        }
        onComplete(success, lastName, error);
    }

    private void sendPart(OutputStream out, int index, Object[] part) throws IOException {
        String[] files = (String[]) part[0];
        String path = null;
        for (int f = 0; f < files.length && path == null; f++) {
            if (files[f] != null && AppUtils.fileExists(files[f])) {
                path = files[f];
            }
        }
        if (path == null) {
            return;
        }
        StringBuffer head = new StringBuffer().append("--").append(BOUNDARY).append("\r\n");
        head.append("Content-Disposition: form-data; name=\"").append(part[2]).append("\"; filename=\"").append(part[3]).append("\"\r\n");
        head.append(AppConstants.contentTypeHeader).append(": ").append(part[4]).append("\r\n\r\n");
        out.write(AppUtils.encodeUtf8(head.toString(), false));
        long[] range = (long[]) part[1];
        long[] ranges = part[5] != null ? (long[]) part[5] : range;
        FileConnection file = null;
        InputStream in = null;
        try {
            file = AppUtils.openFileConnection(path, 1);
            in = file.openInputStream();
            byte[] buffer = new byte[CHUNK];
            long position = 0L;
            for (int r = 0; r < ranges.length; r += 2) {
                long from = Math.max(ranges[r], range[0]);
                long to = r + 1 < ranges.length ? ranges[r + 1] : -1L;
                if (range[1] >= 0L && (to < 0L || to > range[1])) {
                    to = range[1];
                }
                if (from > position) {
                    AppUtils.skipFully(in, from - position);
                    position = from;
                }
                while (to < 0L || position < to) {
                    if (isStopped()) {
                        throw new IOException("upload stalled");
                    }
                    int want = to < 0L ? CHUNK : (int) Math.min((long) CHUNK, to - position);
                    int n = in.read(buffer, 0, want);
                    if (n < 0) {
                        break;
                    }
                    transfer(out, buffer, 0, n, index, 0);
                    position += n;
                }
            }
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeConnection(file);
        }
        out.write(AppUtils.encodeUtf8("\r\n", false));
    }

    private synchronized boolean isStopped() {
        return this.watched && this.monitor == null;
    }

    private boolean watched;

    private Thread startWatchdog() {
        final Runnable check;
        synchronized (this) {
            check = this.monitor;
            this.watched = check != null;
        }
        if (check == null) {
            return null;
        }
        Thread thread = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(1000L);
                        synchronized (Uploader.this) {
                            if (Uploader.this.monitor == null) {
                                return;
                            }
                        }
                        check.run();
                    }
                } catch (InterruptedException e) {
                    // the upload is over
                }
            }
        };
        thread.start();
        return thread;
    }
}
