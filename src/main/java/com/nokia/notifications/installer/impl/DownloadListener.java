package com.nokia.notifications.installer.impl;

import com.nokia.mid.impl.jms.core.JADFile;
import com.nokia.mid.impl.jms.core.JARFile;

/**
 * Told of the progress and the result of the downloads of a {@link Downloader}.
 */
interface DownloadListener {

    /**
     * The JAD file was downloaded.
     *
     * @param file the downloaded JAD
     * @param availableMemory the size of the JAD in bytes
     */
    void jadDownloadComplete(JADFile file, int availableMemory);

    /** The JAR file was downloaded. */
    void jarDownloadComplete(JARFile jar);

    /** Kilobytes of the JAR read so far. */
    void jarDownloadProgress(int writtenKB);

    /**
     * A download failed.
     *
     * @param httpError the HTTP status, -1 if the failure was not an HTTP error
     * @param ioeError the error code of the IOException, -1 if none
     */
    void downloadFailed(int httpError, int ioeError);
}
