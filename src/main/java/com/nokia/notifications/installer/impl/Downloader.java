/*
 * Downloads files over HTTP through the MIDP Connector in three ways: a JAD read into memory and
 * parsed, a JAR streamed into a temporary file and parsed from there, or a blocking request that
 * waits for the response bytes. The two asynchronous downloads each run on a new thread and report
 * to the DownloadListener through jadDownloadComplete, jarDownloadComplete or downloadFailed. The
 * connection, progress stream and file stream live in fields shared by the worker threads and
 * cancel(). reset() clears the error fields at the start of each call but not quit, so once
 * cancel() has run, every later download returns without calling the listener.
 */
package com.nokia.notifications.installer.impl;

import com.nokia.mid.impl.jms.core.JADFile;
import com.nokia.mid.impl.jms.core.JARFile;
import com.nokia.mid.impl.jms.file.File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import unnamed.FileUtil;

public final class Downloader {
    private DownloadListener listener;

    private boolean quit;

    private HttpConnection httpConnection;

    private ProgressInputStream progressStream;
    private InputStream fileStream;

    /**
     * -1 means nothing recorded. httpError holds a non-200 HTTP status, and ioeError holds a code
     * parsed from an IOException message.
     */
    private int httpError = -1;
    private int ioeError = -1;

    private File tmpJarFile;

    /**
     * sendAndReceive creates this on first use. It guards the hand-off of response, lastException
     * and ioeMessage between the worker thread and the waiting caller.
     */
    Object lock = null;
    byte[] response;
    String lastException;
    String ioeMessage;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    public final int getHttpError() {
        return httpError;
    }

    public final int getIoeError() {
        return ioeError;
    }

    public final String getLastException() {
        return lastException;
    }

    public final void downloadJadFile(final String uri) {
        reset();

        new Thread(new Runnable() {
            public final void run() {
                // The quit checks come before each listener call, so a cancelled download reports
                // nothing, not even a failure.
                if (isQuit(Downloader.this))
                    return;

                try {
                    byte[] bytesArray = downloadFileFor(Downloader.this, uri);

                    // An empty body raises no exception, so no error code is set and notifyFailure
                    // reports (-1, -1).
                    if (bytesArray.length == 0) {
                        // Nothing was received
                        notifyFailure(Downloader.this);
                        return;
                    }

                    JADFile jadFile = new JADFile(bytesArray, null);

                    if (isQuit(Downloader.this))
                        return;

                    getListener(Downloader.this).jadDownloadComplete(jadFile, bytesArray.length);
                } catch (IOException e) {
                    if (isQuit(Downloader.this))
                        return;

                    lastException = e.toString();
                    // A non-200 status is stored in httpError and also raises an IOException. The
                    // message is parsed only when no HTTP status was recorded, so each failure
                    // carries a single code.
                    if (readHttpError(Downloader.this) == -1)
                        setIoeError(Downloader.this, parseIoeErrorCode(e.getMessage()));
                    notifyFailure(Downloader.this);
                }
            }
        }).start();
    }

    public final void downloadJar(final String uri) {
        reset();

        new Thread(new Runnable() {
            public final void run() {
                OutputStream outputStream = null;

                if (isQuit(Downloader.this))
                    return;

                try {
                    openHttpStream(Downloader.this, uri);
                    // Progress is reported to the same listener while the loop below reads the
                    // body.
                    getProgressStream(Downloader.this).startMonitor(getListener(Downloader.this), 500);

                    // getTempFile deletes any leftover file of this name, so the output stream
                    // below starts on a fresh file.
                    setTmpJarFile(Downloader.this, InstallerUtil.getTempFile("napi_installer.tmp"));
                    outputStream = InstallerUtil.openJmsOutputStream(getTmpJarFile(Downloader.this), true, false);

                    byte[] buffer = new byte[5 * 1024];
                    int length;
                    while ((length = getProgressStream(Downloader.this).read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }

                    // The streams are closed here so the temp file is complete before it is
                    // reopened for reading. The finally block closes them again quietly.
                    outputStream.close();
                    getProgressStream(Downloader.this).close();
                    getHttpConnection(Downloader.this).close();

                    if (isQuit(Downloader.this))
                        return;

                    setFileStream(Downloader.this, InstallerUtil.openJmsInputStream(getTmpJarFile(Downloader.this)));
                    JARFile jarFile = new JARFile(getFileStream(Downloader.this), null);

                    if (isQuit(Downloader.this))
                        return;

                    getListener(Downloader.this).jarDownloadComplete(jarFile);
                } catch (IOException e) {
                    if (isQuit(Downloader.this))
                        return;

                    lastException = e.toString();
                    if (readHttpError(Downloader.this) == -1)
                        setIoeError(Downloader.this, parseIoeErrorCode(e.getMessage()));
                    notifyFailure(Downloader.this);
                } finally {
                    // This runs on success and failure alike, so the temp file is deleted once
                    // jarDownloadComplete has returned.
                    FileUtil.closeQuietly(outputStream);
                    FileUtil.closeQuietly(getFileStream(Downloader.this));
                    FileUtil.closeQuietly(getProgressStream(Downloader.this));
                    FileUtil.closeQuietly(getHttpConnection(Downloader.this));

                    InstallerUtil.cleanTempFile("napi_installer.tmp");
                }
            }
        }).start();
    }

    private void reset() {
        httpError = -1;
        ioeError = -1;
        lastException = null;
        ioeMessage = null;
    }

    /**
     * Blocks the caller for up to 10 seconds and returns the body, or null on failure, cancel or
     * timeout. The caller holds the lock while starting the worker, and the worker cannot enter
     * its synchronized blocks until wait() releases the lock, so its notifyAll cannot be missed.
     */
    public final byte[] sendAndReceive(final String uri, long timeout) {
        reset();

        byte[] ret = null;

        if (lock == null)
            lock = new Object();

        synchronized (lock) {
            new Thread(new Runnable() {
                public final void run() {
                    if (isQuit(Downloader.this))
                        return;

                    try {
                        byte[] bytes = downloadFileFor(Downloader.this, uri);

                        if (isQuit(Downloader.this))
                            return;

                        synchronized (lock) {
                            if (bytes.length != 0)
                                response = bytes;
                        }
                    } catch (IOException e) {
                        synchronized (lock) {
                            lastException = e.toString();
                            ioeMessage = e.getMessage();
                        }
                    } finally {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                }
            }).start();

            try {
                lock.wait(10 * 1000);
            } catch (InterruptedException e) {
            }

            // After a cancel, the error state is cleared and nothing is returned.
            if (quit) {
                reset();
                return null;
            }

            if (response != null) {
                ret = response;
                // Clearing the field keeps a later call from returning this response again.
                response = null;
            } else {
                // A recorded IOException with no HTTP status gets its code parsed. Every other
                // case (timeout, empty body, HTTP error) calls cancel(), which closes the
                // connection and sets quit, so a worker still running drops its result.
                if (ioeMessage != null && httpError == -1) {
                    ioeError = parseIOExceptionError(ioeMessage);
                } else {
                    cancel();
                }
            }
        }

        return ret;

    }

    /**
     * Reads the whole body into memory in 1 KB chunks. The finally block closes the buffer, stream
     * and connection whether or not reading succeeds.
     */
    private byte[] downloadFile(String uri) throws IOException {
        byte[] data = null;
        ByteArrayOutputStream out = null;

        try {
            openHttpInputStream(uri);

            out = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int length;
            while ((length = progressStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            data = out.toByteArray();
        } finally {
            FileUtil.closeQuietly(out);
            FileUtil.closeQuietly(progressStream);
            FileUtil.closeQuietly(httpConnection);
        }
        return data;
    }

    /**
     * Sends the installer version header and checks the status. A non-200 status is stored in
     * httpError and turned into an IOException. Any Throwable closes what was opened and is
     * rethrown unchanged by sneakyThrow, which is why callers can catch IOException although none
     * is declared.
     */
    private void openHttpInputStream(String uri) {
        try {
            httpConnection = (HttpConnection) Connector.open(uri);
            httpConnection.setRequestProperty("x-nnapi-version", NotificationsEnablerInstallerImpl.VERSION);

            int responseCode = httpConnection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                httpError = responseCode;

                throw new IOException("Failed to download file: " + httpConnection.getResponseCode() + " - " + httpConnection.getResponseMessage());
            }

            progressStream = new ProgressInputStream(((InputConnection) httpConnection).openInputStream());
        } catch (Throwable e) {
            FileUtil.closeQuietly(progressStream);
            FileUtil.closeQuietly(httpConnection);

            throw sneakyThrow(e);
        }
    }

    public final void cancel() {
        // Every worker thread checks this flag before it calls the listener or stores a response.
        quit = true;

        if (fileStream != null)
            FileUtil.closeQuietly(fileStream);

        if (progressStream != null)
            FileUtil.closeQuietly(progressStream);

        if (httpConnection != null)
            FileUtil.closeQuietly(httpConnection);
    }

    /**
     * Expects a message that starts with a number followed by "-Error". For example, "12-Error: x"
     * gives index 2, so "12" is parsed and 12 is returned. Any of these returns -1: a message
     * starting with "-Error" (index 0), a non-numeric prefix, or a null message (the exception is
     * caught).
     */
    private static int parseIOExceptionError(String msg) {
        try {
            int index = msg.indexOf("-Error");
            if (index > 0) {
                String code = msg.substring(0, index).trim();
                return Integer.parseInt(code);
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * These static accessors let the anonymous Runnables read and write the private state.
     */
    static boolean isQuit(Downloader downloader) {
        return downloader.quit;
    }

    static byte[] downloadFileFor(Downloader downloader, String uri) throws IOException {
        return downloader.downloadFile(uri);
    }

    /**
     * Reports the HTTP status first, then the IO code, and otherwise (-1, -1). Only the field that
     * was reported is reset to -1.
     */
    static void notifyFailure(Downloader downloader) {
        if (downloader.httpError != -1) {
            downloader.listener.downloadFailed(downloader.httpError, -1);
            downloader.httpError = -1;
        } else if (downloader.ioeError != -1) {
            downloader.listener.downloadFailed(-1, downloader.ioeError);
            downloader.ioeError = -1;
        } else {
            downloader.listener.downloadFailed(-1, -1);
        }
    }

    static DownloadListener getListener(Downloader downloader) {
        return downloader.listener;
    }

    static int readHttpError(Downloader downloader) {
        return downloader.httpError;
    }

    static int setIoeError(Downloader downloader, int ioeError) {
        return downloader.ioeError = ioeError;
    }

    static int parseIoeErrorCode(String message) {
        return parseIOExceptionError(message);
    }

    static void openHttpStream(Downloader downloader, String uri) {
        downloader.openHttpInputStream(uri);
    }

    static ProgressInputStream getProgressStream(Downloader downloader) {
        return downloader.progressStream;
    }

    static File setTmpJarFile(Downloader downloader, File tmpJarFile) {
        downloader.tmpJarFile = tmpJarFile;
        return tmpJarFile;
    }

    static File getTmpJarFile(Downloader downloader) {
        return downloader.tmpJarFile;
    }

    static HttpConnection getHttpConnection(Downloader downloader) {
        return downloader.httpConnection;
    }

    static InputStream setFileStream(Downloader downloader, InputStream fileStream) {
        downloader.fileStream = fileStream;
        return fileStream;
    }

    static InputStream getFileStream(Downloader downloader) {
        return downloader.fileStream;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
