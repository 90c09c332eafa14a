/*
 * Keeps one downloader each for language, image and audio files, each driven by a DownloadConfig.
 * checkForUpdates starts two jobs. downloadCurrent makes sure the file for the running app version
 * is on disk and otherwise starts a CurrentVersionCheckThread. downloadLatest, throttled to once
 * per 72 hours unless forced, starts a LatestVersionCheckThread that may prefetch a newer version.
 * Each job has a Mailbox that is set to TRUE here before its thread starts and reset by that
 * thread, and a new thread starts only while it reads FALSE. downloadFile performs the resumable
 * HTTP transfer into a .part file.
 */
package unnamed;

import com.lanvedor.client.test.WhatsAppBG;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.pki.CertificateException;
import javax.microedition.rms.RecordStoreException;

final class ResourceDownloader {

    /**
     * Lazily created singletons, one per resource kind; reportProgress reads their ready flags
     * across instances.
     */
    private static ResourceDownloader langsDownloader = null;
    private static ResourceDownloader imagesDownloader = null;
    private static ResourceDownloader audioDownloader = null;

    /**
     * currentReady means the file for the running app version is known to be on disk.
     * latestAvailable means the latest check found or fetched a file for pendingVersion, or found
     * nothing newer than the app.
     */
    private boolean currentReady = false;
    private boolean latestAvailable = false;

    /**
     * Start time of the last latest check, used by the 72-hour throttle in downloadLatest.
     */
    private long lastLatestCheckMillis = 0L;
    /**
     * Version whose file the cleanup in downloadFile protects during current downloads; null until
     * a latest check sets it.
     */
    private String pendingVersion;

    /**
     * TRUE while a CurrentVersionCheckThread runs; LatestVersionCheckThread waits for it to turn
     * FALSE.
     */
    private Mailbox currentLock = new Mailbox(Boolean.FALSE);
    private Mailbox latestLock = new Mailbox(Boolean.FALSE);

    private DownloadConfig config;
    /**
     * Counts foreground current-download runs. Only incrementAttempts changes it, so it keeps
     * growing for the singleton's lifetime.
     */
    private int attempts = 0;

    /**
     * type 0 tags current downloads and versionId 1 tags latest downloads; both bytes go out as
     * the component type in progress packets.
     */
    private static DownloadConfig createLangsConfig() {
        DownloadConfig cfg = new DownloadConfig();
        cfg.type = 0;
        cfg.versionId = 1;
        cfg.directory = AppConstants.languagesDirectory;
        cfg.filePrefix = "walangs_";
        cfg.fileSuffix = ".res";
        cfg.indexFileName = "walangs_*.res";
        cfg.listUrl = "https://www.resources.example/s40/langs.php";
        // The latest-version URL is the list URL cut at its last slash, followed by
        // /langs/latest_ver. With no slash it becomes an empty string, which is still non-null and
        // so still triggers latest checks.
        int slashIndex = "https://www.resources.example/s40/langs.php".lastIndexOf('/');
        if (slashIndex != -1) {
            cfg.latestVersionUrl = new StringBuffer().append("https://www.resources.example/s40/langs.php".substring(0, slashIndex)).append("/langs/latest_ver").toString();
        } else {
            cfg.latestVersionUrl = "";
        }
        cfg.fallbackUrl = "https://v.resources.example/s40/langs.php";
        cfg.onSuccess = new LangsDownloadCallback("ResDL current langs download success", 2);
        return cfg;
    }

    /**
     * Images use types 2 and 3, send t=i as an extra query parameter and have no success callback.
     */
    private static DownloadConfig createImagesConfig() {
        DownloadConfig cfg = new DownloadConfig();
        cfg.type = 2;
        cfg.versionId = 3;
        cfg.directory = AppConstants.interImagesDirectory;
        cfg.filePrefix = "waimages_";
        cfg.fileSuffix = ".res";
        cfg.indexFileName = "waimages_*.res";
        cfg.listUrl = "https://www.resources.example/s40/langs.php";
        int slashIndex = "https://www.resources.example/s40/langs.php".lastIndexOf('/');
        if (slashIndex != -1) {
            cfg.latestVersionUrl = new StringBuffer().append("https://www.resources.example/s40/langs.php".substring(0, slashIndex)).append("/images/latest_ver").toString();
        } else {
            cfg.latestVersionUrl = "";
        }
        cfg.fallbackUrl = "https://v.resources.example/s40/langs.php";
        cfg.urlQuery = "t=i";
        return cfg;
    }

    /**
     * Audio keeps a single unversioned file and leaves latestVersionUrl null, so checkForUpdates
     * runs only the current download for it.
     */
    private static DownloadConfig createAudioConfig() {
        DownloadConfig cfg = new DownloadConfig();
        cfg.type = 4;
        cfg.versionId = -1;
        cfg.directory = AppConstants.alertsDirectory;
        cfg.filePrefix = "waaudio";
        cfg.fileSuffix = ".res";
        cfg.indexFileName = "waaudio.res";
        cfg.listUrl = "https://www.resources.example/s40/langs.php";
        cfg.fallbackUrl = "https://v.resources.example/s40/langs.php";
        cfg.urlQuery = "t=a";
        cfg.singleFile = true;
        cfg.onSuccess = new AudioDownloadCallback("ResDL current audio download success", 2);
        return cfg;
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ResourceDownloader getLangsDownloader() {
        if (langsDownloader == null) {
            langsDownloader = new ResourceDownloader();
            langsDownloader.config = ResourceDownloader.createLangsConfig();
        }
        return langsDownloader;
    }

    public static synchronized ResourceDownloader getImagesDownloader() {
        if (imagesDownloader == null) {
            imagesDownloader = new ResourceDownloader();
            imagesDownloader.config = ResourceDownloader.createImagesConfig();
        }
        return imagesDownloader;
    }

    public static synchronized ResourceDownloader getAudioDownloader() {
        if (audioDownloader == null) {
            audioDownloader = new ResourceDownloader();
            audioDownloader.config = ResourceDownloader.createAudioConfig();
        }
        return audioDownloader;
    }

    /**
     * Background variant, so progress is not forwarded.
     */
    public final void refresh() { checkForUpdates(false); }

    /**
     * Nothing starts while the controller asks to defer downloads. The latest check always runs in
     * the background, whatever fromForeground is.
     */
    public final synchronized void checkForUpdates(boolean fromForeground) {
        if (MainController.getInstance().shouldDeferDownloads()) {
            AppUtils.logEntry(720512961264532065L, new Object[]{new StringBuffer().append(ConnectionManager.getInstance() != null ? ConnectionManager.getInstance().isBusy() : false).toString(), new StringBuffer().append(SyncJob.getSyncState()).toString()});
            return;
        }
        downloadCurrent(fromForeground);
        if (config.latestVersionUrl != null) {
            downloadLatest(false, false);
        }
    }

    /**
     * Reports 100 at once when the file is already known or found on disk. Otherwise it starts a
     * worker unless one holds the mailbox. Any throwable is logged and reported, not rethrown.
     */
    public final void downloadCurrent(boolean fromForeground) {
        try {
            if (currentReady) {
                reportProgress(config.type, fromForeground, 100);
                return;
            }
            String localFilePath = config.getFilePath(WhatsAppBG.getInstance().getMidletVersion());
            boolean exists = false;
            try {
                // A failed existence check counts as a missing file and leads to a download.
                exists = AppUtils.fileExists(localFilePath);
            } catch (IOException e) {
                AppUtils.logEntry(9055540965428872016L, new Object[]{new StringBuffer().append(e).toString()});
            }
            if (exists) {
                reportProgress(config.type, fromForeground, 100);
                currentReady = true;
                return;
            }
            if (!currentReady) {
                AppUtils.logEntry(6009941127423974283L, new Object[]{new StringBuffer().append(localFilePath).toString()});
                // A worker is already running, so this call returns without a report.
                if (currentLock.getBoolean()) {
                    return;
                }
                // Set before start so that a second call sees TRUE; the worker resets it in its
                // finally block.
                currentLock.exchange(Boolean.TRUE);
                new CurrentVersionCheckThread(this, new StringBuffer("ResDL ").append(config.type).append(" current version").toString(), 2, fromForeground).start();
            }

        } catch (Throwable t) {
            AppUtils.logEntry(-2044129694790087642L, new Object[]{new StringBuffer().append(config.type).toString(), new StringBuffer().append(t).toString()});
            LicenseStore.reportException(false, new StringBuffer("ResDL downloadCurrent for type ").append(config.type).toString(), t);
            return;
        }
    }

    /**
     * Skips while a latest check runs. Otherwise it checks again when the last check failed, when
     * 259200000 ms (72 hours) have passed, or when forced.
     */
    public final void downloadLatest(boolean fromForeground, boolean force) {
        try {
            if (latestLock.getBoolean()) {
                return;
            }

            if (!latestAvailable || System.currentTimeMillis() - lastLatestCheckMillis > 259200000L || force) {
                latestLock.exchange(Boolean.TRUE);
                // Cleared before the thread starts, so the worker's outcome alone decides it.
                latestAvailable = false;
                lastLatestCheckMillis = System.currentTimeMillis();
                new LatestVersionCheckThread(this, new StringBuffer("ResDL ").append(config.versionId).append(" latest version").toString(), 2, fromForeground).start();
            }

        } catch (Throwable t) {
            AppUtils.logEntry(3713226216490231699L, new Object[]{new StringBuffer().append(config.versionId).toString(), new StringBuffer().append(t).toString()});
            LicenseStore.reportException(false, new StringBuffer("ResDL downloadLatest for type ").append(config.versionId).toString(), t);
            return;
        }
    }

    /**
     * Lists config.directory against the index name plus .part, and deletes each listed file whose
     * version lies in (lowerBound, upperBound]; a null bound is open. Example:
     * walangs_2.16.3.res.part yields 2.16.3 from between the first underscore and .res. A name
     * without an underscore is skipped.
     */
    private void deleteOldFiles(String lowerBound, String upperBound) {
        Vector matchingFiles;
        if ((matchingFiles = AppUtils.listFiles(config.directory, config.getIndexPartName())) != null) {
            for (int j = 0; j < matchingFiles.size(); j++) {
                String fileName = (String) matchingFiles.elementAt(j);
                int dotIndex = fileName.indexOf('_');
                int extensionIndex = fileName.indexOf(".res");
                if (dotIndex > 0 && extensionIndex > dotIndex) {
                    String version = fileName.substring(dotIndex + 1, extensionIndex).replace('_', '.');
                    if ((lowerBound == null || AppUtils.compareVersions(version, lowerBound) > 0) && (upperBound == null || AppUtils.compareVersions(version, upperBound) <= 0)) {
                        AppUtils.deleteFile(new StringBuffer().append(config.directory).append(fileName).toString());
                    }
                }
            }
        }
    }

    /**
     * Downloads one version into its .part file and renames it to the final name once the length
     * and server hash match. Returns true on success and false on HTTP, length, hash or I/O
     * failure. A reply whose first ten bytes name a version already on disk is answered by copying
     * that file instead.
     */
    private boolean downloadFile(byte componentType, String version, boolean fromForeground, int attempt) {
        FileConnection fileConn = null;
        InputStream fileInput = null;
        OutputStream fileOutput = null;
        HttpRequest httpRequest = null;
        InputStream httpStream = null;
        ResettableInputStream resettableStream = null;
        InputStream rawStream = null;
        boolean success = false;

        try {
            String filePath = config.getPartFilePath(version);
            fileConn = AppUtils.openFileConnection(filePath, 3);
            Digest3 digest = new Digest3();

            boolean hasPartial = false;
            int resumeOffset = 0;

            // Resume: the bytes already in the .part file are fed to the digest first, so the
            // final hash covers the whole file, and their count becomes the resume offset.
            if (fileConn.exists() && attempt <= 5) {
                fileInput = fileConn.openInputStream();
                byte[] digestBuf = new byte[4096];
                int digestBytesRead;
                while ((digestBytesRead = fileInput.read(digestBuf)) > 0) {
                    digest.update(digestBuf, 0, digestBytesRead);
                }
                hasPartial = true;
                resumeOffset = (int) fileConn.fileSize();
                AppUtils.closeInput(fileInput);
                fileInput = null;
                AppUtils.logEntry(-6185533953435874573L, new Object[]{new StringBuffer().append(componentType).toString(), new StringBuffer().append(filePath).toString(), new StringBuffer().append(resumeOffset).toString()});
            } else {
                // Fresh start: make sure the directory exists and begin with an empty .part file.
                FileConnection dirConn = AppUtils.openFileConnection(config.directory, 3);
                if (!dirConn.exists()) {
                    dirConn.mkdir();
                }
                AppUtils.closeConnection(dirConn);
                if (fileConn.exists()) {
                    fileConn.truncate(0L);
                } else {
                    fileConn.create();
                }
            }

            // Opened at the current size, so new bytes append after any resumed data.
            fileOutput = fileConn.openOutputStream(fileConn.fileSize());

            Vector existingFiles = AppUtils.listFiles(config.directory, config.indexFileName);
            // e is 1 when listing the index name returned a list, even an empty one, and 0 when it
            // returned null.
            StringBuffer queryBuf = new StringBuffer().append("?v=").append(version).append("&lg=").append(DeviceInfo2.getLanguage()).append("&lc=").append(DeviceInfo2.getLocale()).append("&e=").append(existingFiles != null ? "1" : "0");

            // Example: a 5000-byte .part file adds s=5000.
            if (hasPartial && resumeOffset > 0) {
                queryBuf.append("&s=").append(resumeOffset);
            }

            String url = new StringBuffer().append(config.listUrl).append(queryBuf.toString()).toString();
            if (config.urlQuery != null && config.urlQuery.length() > 0) {
                url = new StringBuffer().append(url).append("&").append(config.urlQuery).toString();
            }

            long startTime = System.currentTimeMillis();
            int currentBytes = 0;
            int lastReportedPercent = 0;
            int firstBytesUsed = 0;
            byte[] firstBytes = new byte[10];
            byte[] buffer = new byte[4096];

            // On a certificate or EOF failure with the primary host, retry once with the fallback host.
            for (int attemptCount = 0; attemptCount < 2; attemptCount++) {
                AppUtils.logEntry(5615015953852277596L, new Object[]{new StringBuffer().append(componentType).toString(), new StringBuffer().append(url).toString()});
                httpRequest = new HttpRequest(url, HttpRequest.METHOD_GET, 2);
                httpRequest.setRequestProperty("Accept-Encoding", "deflate");

                try {
                    httpRequest.getOutputStream();
                    break;
                } catch (IOException ioe) {
                    // Only a certificate or EOF failure on the first try switches to the fallback
                    // host. Any other IOException, or a second failure, is rethrown and ends the
                    // download as false.
                    if (!(ioe instanceof CertificateException) && !(ioe instanceof EOFException) || attemptCount != 0) {
                        if (ioe instanceof CertificateException || ioe instanceof EOFException) {
                            LicenseStore.logMessage(new StringBuffer("ResDl cert fail ").append(componentType).append(" url:net").toString(), ioe.toString());
                        }
                        throw ioe;
                    }
                    httpRequest.close();
                    url = new StringBuffer().append(config.fallbackUrl).append(queryBuf.toString()).toString();
                    if (config.urlQuery != null && config.urlQuery.length() > 0) {
                        url = new StringBuffer().append(url).append("&").append(config.urlQuery).toString();
                    }
                    LicenseStore.logMessage(new StringBuffer("ResDl cert fail ").append(componentType).append(" url:com").toString(), ioe.toString());
                }
            }

            int statusCode = httpRequest.getResponseCode();
            // For any status other than 200 or 206, success is still false and is returned.
            if (statusCode != 200 && statusCode != 206) {
                AppUtils.logEntry(-3678805781913559018L, new Object[]{new StringBuffer().append(componentType).toString(), new StringBuffer().append(statusCode).toString()});
                return success;
            }

            String waMetadata;
            // The request's contentEncoding field carries a query-style string, and its filehash
            // and len parameters are read below. A null value raises a RuntimeException that
            // escapes this method's IOException handler.
            if ((waMetadata = httpRequest.contentEncoding) == null) {
                throw new RuntimeException("ResDl waMetadata is null");
            }

            String filehash = AppUtils.getQueryParam("filehash", waMetadata);
            // The location field selects the decoder. For gzip or deflate the expected length
            // comes from len, otherwise from the response length, and it is compared with the
            // decoded bytes written.
            boolean isGzip = "gzip".equals(httpRequest.location);
            boolean isDeflate = "deflate".equals(httpRequest.location);
            long contentLength = isGzip || isDeflate ? Long.parseLong(AppUtils.getQueryParam("len", waMetadata)) : httpRequest.contentLength;

            httpStream = httpRequest.openInputStream();

            if (isGzip) {
                rawStream = new GzipInputStream(httpStream);
            } else if (isDeflate) {
                resettableStream = new ResettableInputStream(httpStream);
                // The window size is read through the resettable wrapper before the inflater is
                // built on it.
                int windowSize = AppUtils.readDeflateWindowSize(resettableStream);
                rawStream = new DeflateInputStream(resettableStream, new DeflateWindow(windowSize));
            } else {
                rawStream = httpStream;
            }

            // A read error is logged and treated like end of stream, leaving a short file that the
            // length check rejects.
            while (currentBytes < contentLength) {
                int bytesRead = -1;
                try {
                    bytesRead = rawStream.read(buffer, 0, buffer.length);
                } catch (IOException e) {
                    AppUtils.logEntry(-300405173699974579L, new Object[]{new StringBuffer().append(componentType).toString(), new StringBuffer().append(e).toString()});
                }

                if (bytesRead <= 0) {
                    AppUtils.logEntry(2951003935182187981L, new Object[]{new StringBuffer().append(componentType).toString()});
                    break;
                }

                // The first ten bytes of the payload carry the version of the content.
                if (!hasPartial && existingFiles != null && existingFiles.size() > 0 && firstBytesUsed < 10) {
                    int maxCopy = 10 - firstBytesUsed;
                    for (int k = 0; k < bytesRead && k < maxCopy; k++) {
                        firstBytes[firstBytesUsed++] = buffer[k];
                    }

                    // Once ten bytes are in, a content version that differs from the app version
                    // triggers a look-up for an existing file of that version, by exact name or
                    // through findLatestFile.
                    if (firstBytesUsed == 10) {
                        String newContentVersion = new String(firstBytes, "UTF-8").trim();
                        String currentVer = WhatsAppBG.getInstance().getMidletVersion();
                        if (!newContentVersion.equals(currentVer)) {
                            String newFileName = config.getVersionedFileName(newContentVersion);
                            if (!existingFiles.contains(newFileName)) {
                                newFileName = AppUtils.findLatestFile(config.directory, config.filePrefix, config.fileSuffix, config.indexFileName, newContentVersion, currentVer, existingFiles);
                            }
                            // If it is found locally, that file and the protected one are kept,
                            // the other matching files and the .part file are deleted, and the
                            // found file is copied to the app version's name. The copy result is
                            // returned.
                            if (newFileName != null && existingFiles.contains(newFileName)) {
                                Vector keepFiles = new Vector();
                                // Current downloads (type equals config.type) protect the pending
                                // version's file; latest downloads protect the app version's file.
                                keepFiles.addElement(config.getVersionedFileName(componentType == config.type ? pendingVersion : currentVer));
                                keepFiles.addElement(newFileName);
                                AppUtils.deleteMatchingFilesExcept(config.directory, config.indexFileName, keepFiles);
                                fileConn.delete();
                                AppUtils.closeConnection(fileConn);
                                fileConn = null;
                                String destFile = config.getVersionedFileName(currentVer);
                                if (AppUtils.copyFile(new StringBuffer().append(config.directory).append(newFileName).toString(), new StringBuffer().append(config.directory).append(destFile).toString(), 0)) {
                                    AppUtils.logEntry(881019030366697395L, new Object[]{new StringBuffer().append(config.type).toString(), new StringBuffer().append(newFileName).toString(), new StringBuffer().append(destFile).toString(), new StringBuffer().append(System.currentTimeMillis() - startTime).toString()});
                                    return true;
                                }
                                return false;
                            }
                        }
                    }
                }

                // The peeked bytes are still hashed and written, since the buffer is processed
                // whole.
                digest.update(buffer, 0, bytesRead);
                fileOutput.write(buffer, 0, bytesRead);
                currentBytes += bytesRead;

                // Reports only jumps of more than ten points, and never 100. Example: with
                // contentLength 1000 it reports at 120 bytes (12) and 230 bytes (23), but not at
                // 220 bytes (22, only 10 above 12).
                int percentComplete = (int) ((float) currentBytes / (float) contentLength * 100.0F);
                if (percentComplete - lastReportedPercent > 10 && percentComplete != 100) {
                    lastReportedPercent = percentComplete;
                    reportProgress(componentType, fromForeground, percentComplete);
                }
            }

            // The streams are closed and nulled here, while the file connection stays open for the
            // rename below.
            fileOutput.flush();
            AppUtils.closeOutput(fileOutput);
            fileOutput = null;
            AppUtils.closeInput(rawStream);
            AppUtils.closeInput(resettableStream);
            if (httpStream != rawStream) {
                AppUtils.closeInput(httpStream);
            }
            httpStream = null;
            rawStream = null;
            resettableStream = null;
            if (httpRequest != null) {
                httpRequest.close();
            }

            AppUtils.logEntry(6077427118665528937L, new Object[]{new StringBuffer().append(componentType).toString(), new StringBuffer().append(currentBytes).toString(), new StringBuffer().append(contentLength).toString(), new StringBuffer().append(isGzip ? "gzip" : isDeflate ? "deflate" : "none").toString()});

            if (currentBytes == contentLength) {
                String computedHash = AppUtils.digestToString(digest);
                // Without a filehash in the metadata the download fails even at full length.
                if (filehash != null) {
                    if (AppUtils.stringsDiffer(filehash, computedHash)) {
                        AppUtils.logEntry(-8324228922987616182L, new Object[]{new StringBuffer().append(componentType).toString(), new StringBuffer().append(filehash).toString(), new StringBuffer().append(computedHash).toString()});
                        return false;
                    }

                    // Before the rename, other matching files are removed except the protected
                    // one; single-file configs skip this.
                    if (!config.singleFile) {
                        String protectedFile = config.getVersionedFileName(componentType == config.type ? pendingVersion : WhatsAppBG.getInstance().getMidletVersion());
                        AppUtils.deleteMatchingFilesExceptName(config.directory, config.indexFileName, protectedFile);
                    }

                    // rename takes a bare file name, so the .part file becomes, for example,
                    // walangs_2.16.3.res in the same directory.
                    fileConn.rename(config.getVersionedFileName(version));
                    AppUtils.logEntry(4935148892313590298L, new Object[]{new StringBuffer().append(componentType).toString(), new StringBuffer().append(fileConn.getURL()).toString(), new StringBuffer().append(System.currentTimeMillis() - startTime).toString()});
                    AppUtils.closeConnection(fileConn);
                    fileConn = null;
                    return true;
                } else {
                    AppUtils.logEntry(1731858082021847619L, new Object[]{new StringBuffer().append(componentType).toString()});
                    return false;
                }
            } else {
                AppUtils.logEntry(-6895994701960270798L, new Object[]{new StringBuffer().append(componentType).toString(), new StringBuffer().append(currentBytes).toString(), new StringBuffer().append(contentLength).toString()});
                return false;
            }

        } catch (IOException e) {
            // Only IOException is turned into false; other throwables reach the calling thread.
            AppUtils.logEntry(4284017338482800626L, new Object[]{new StringBuffer().append(componentType).toString(), new StringBuffer().append(e).toString()});
            return false;

        } finally {
            // Closes whatever a return or throw left open; httpStream is closed separately only
            // when a decoder wrapped it.
            AppUtils.closeInput(fileInput);
            AppUtils.closeOutput(fileOutput);
            AppUtils.closeConnection(fileConn);
            AppUtils.closeInput(rawStream);
            AppUtils.closeInput(resettableStream);
            if (httpStream != rawStream) {
                AppUtils.closeInput(httpStream);
            }
            if (httpRequest != null) {
                httpRequest.close();
            }
        }
    }

    /**
     * Forwards a progress byte to the controller only for foreground runs. On 100, if the other
     * two downloaders exist and are currentReady and LicenseStore.isMode1 is false, it stores 1
     * under PrivacyStore key 64. A storage failure is logged and the packet is still sent.
     */
    private synchronized void reportProgress(byte componentType, boolean fromForeground, int percent) {
        if (fromForeground) {
            if (percent == 100 && (componentType == 0 && imagesDownloader != null && imagesDownloader.currentReady && audioDownloader != null && audioDownloader.currentReady || componentType == 2 && langsDownloader != null && langsDownloader.currentReady && audioDownloader != null && audioDownloader.currentReady || componentType == 4 && langsDownloader != null && langsDownloader.currentReady && imagesDownloader != null && imagesDownloader.currentReady) && !LicenseStore.isMode1()) {
                try {
                    PrivacyStore.set(64, 1);
                } catch (RecordStoreException e) {
                    AppUtils.logEntry(-725796345407302124L, new Object[]{new StringBuffer().append(e).toString()});
                }
            }
            // percent is cast to a byte, so status values 111 and 112 pass unchanged because they
            // fit below 128.
            MainController.getInstance().sendPacket(new byte[]{componentType, (byte) percent}, (byte) 100);
        }
    }

    /**
     * Static accessors that let the worker threads read and change this instance's private state.
     * incrementAttempts returns the old value.
     */
    static int incrementAttempts(ResourceDownloader downloader) {
        return downloader.attempts++;
    }

    static boolean isCurrentReady(ResourceDownloader downloader) {
        return downloader.currentReady;
    }

    static boolean setCurrentReady(ResourceDownloader downloader, boolean currentReady) {
        downloader.currentReady = currentReady;
        return currentReady;
    }

    static DownloadConfig getConfig(ResourceDownloader downloader) {
        return downloader.config;
    }

    static boolean downloadFileFor(ResourceDownloader downloader, byte componentType, String version, boolean fromForeground, int attempt) {
        return downloader.downloadFile(componentType, version, fromForeground, attempt);
    }

    static int getAttempts(ResourceDownloader downloader) {
        return downloader.attempts;
    }

    static void reportProgressFor(ResourceDownloader downloader, byte componentType, boolean fromForeground, int percent) {
        downloader.reportProgress(componentType, fromForeground, percent);
    }

    static String getPendingVersion(ResourceDownloader downloader) {
        return downloader.pendingVersion;
    }

    static void deleteOldFilesFor(ResourceDownloader downloader, String lowerBound, String upperBound) {
        downloader.deleteOldFiles(lowerBound, upperBound);
    }

    static Mailbox getCurrentLock(ResourceDownloader downloader) {
        return downloader.currentLock;
    }

    static String setPendingVersion(ResourceDownloader downloader, String pendingVersion) {
        downloader.pendingVersion = pendingVersion;
        return pendingVersion;
    }

    static boolean setLatestAvailable(ResourceDownloader downloader, boolean latestAvailable) {
        downloader.latestAvailable = latestAvailable;
        return latestAvailable;
    }

    static boolean isLatestAvailable(ResourceDownloader downloader) {
        return downloader.latestAvailable;
    }

    static Mailbox getLatestLock(ResourceDownloader downloader) {
        return downloader.latestLock;
    }
}
