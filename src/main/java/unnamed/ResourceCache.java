/*
 * Serves named entries out of one packed resource file per resource kind, found from the running
 * midlet's version. load opens the file, reads a 24-byte header and then an index of name,
 * position and length records into a table. Later lookups skip from the start of a stream to an
 * entry's position. readEntry hands the bytes to a BlockReader, and copyEntryTo streams them into
 * an OutputStream; both retry up to five times and reload the index after an I/O failure. With
 * keepStream set, one input stream is kept open between calls and reused, and every public method
 * is synchronized on the instance.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;
import com.lanvedor.client.test.WhatsAppBG;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public class ResourceCache {
    private String resourceName;  // images/audio
    private String directory;     // Res directory
    private String filePrefix;    // Res file prefix: images=waimages_ audio=waaudio
    private String fileSuffix;    // Res file suffix or extension
    private String filePattern;   // For searching the latest version Res
    private boolean keepStream;   // keepStream for reuse between calls

    /**
     * Midlet version used to build the file name: empty after a load that found no version, and
     * null after reset.
     */
    protected String version;
    /**
     * Version read from the file header, which may differ from version when the search picked up a
     * file of another version.
     */
    protected String fileVersion;
    protected FileConnection cacheFile = null;
    /**
     * Stream kept between calls when keepStream is set; openStream hands it out instead of opening
     * a new one.
     */
    private InputStream cachedStream = null;
    /**
     * Maps each entry name to a two-element Vector that holds its Integer position and its Integer
     * length within the file.
     */
    protected Hashtable index = new Hashtable();
    /**
     * Start time of the last load, zero after reset; isStale uses it to hold off repeated loads.
     */
    private long loadedAt;
    private static ResourceCache imageCache = null;
    private static ResourceCache audioCache = null;

    public static ResourceCache getImageCache() {
        if (imageCache == null) {
            // Created lazily on first use, and it is the only cache here built with keepStream on.
            imageCache = new ResourceCache("images", AppConstants.interImagesDirectory, "waimages_", ".res", "waimages_*.res", true);  // true for keepStream
        }
        return imageCache;
    }
    public static ResourceCache getAudioCache() {
        if (audioCache == null) {
            audioCache = new ResourceCache("audio", AppConstants.alertsDirectory, "waaudio", ".res", "waaudio.res");  // No keepStream
        }
        return audioCache;
    }

    public ResourceCache(String resourceName, String directory, String filePrefix, String fileSuffix, String filePattern) {
        this(resourceName, directory, filePrefix, fileSuffix, filePattern, false); // No keepStream
    }

    /**
     * Every constructor ends in reset, so a new cache has no file, no stream and an empty index,
     * and nothing is read until the first lookup.
     */
    private ResourceCache(String resourceName, String directory, String filePrefix, String fileSuffix, String filePattern, boolean keepStream) {
        this.resourceName = resourceName;
        this.directory = directory;
        this.filePrefix = filePrefix;
        this.fileSuffix = fileSuffix;
        this.filePattern = filePattern;
        this.keepStream = keepStream;
        reset();
    }

    /**
     * Closes the cached stream and truncates the cache file.
     */
    public final synchronized void releaseStream()
    {
        try {
            if(cachedStream != null) {
                AppUtils.closeInput(cachedStream);
                cachedStream = null;
            }
            if(cacheFile != null) {
                if (cacheFile.fileSize() >= 1) {
                    // Truncate the file to a single byte
                    cacheFile.truncate(1);
                }
            }
        } catch (IOException ioe) {
            // Failures are only logged with the file name and never rethrown, so callers cannot
            // tell whether the truncation happened.
            AppUtils.logEntry(-9123916977492325765L, new Object [] { cacheFile.getName() + "" });
        }
    }

    public final synchronized void reset() {
        version = null;
        fileVersion = null;
        loadedAt = 0;
        // Closing the stream and the connection before the index is cleared keeps a later
        // openStream from handing back a stream on the old file.
        closeStreams();
        clearIndex();
    }

    public final synchronized void resetAndLoad(int accessMode) {
        reset();
        load(accessMode);
    }

    private synchronized boolean isStale() {
        if(hasEntries()) {
            return false;
        }
        // Holds off reloading for one minute after a load that left the index empty. A load at
        // time 0 that finds no file makes a call at 30 seconds stale, so readEntry returns null at
        // once; a call at 90 seconds is not stale and loads again. After reset loadedAt is zero,
        // so diff is huge and the result is false. A negative diff, from a clock set back, also
        // counts as not stale.
        long diff = System.currentTimeMillis() - loadedAt;
        if(0 <= diff && diff < 1*60*1000) { // 1 minute
            return true;
        }
        return false;
    }

    public final synchronized boolean hasEntries() {
        if(!index.isEmpty()) {
            return true;
        }
        return false;
    }

    protected final synchronized void load(int accessMode) {
        try {
            // Set before anything can fail, so even a load that finds no version or no file starts
            // the one-minute stale window.
            loadedAt = System.currentTimeMillis();
            version = "";
            if (AppState.isStateOne()) {
                version = WhatsAppBG.getInstance().getMidletVersion();
            } else if (AppState.isStateTwo()) {
                version = ContactListMidlet.getInstance().getMidletVersion();
            }
            // Without a version no file name can be built, so the method returns with cacheFile
            // null and an empty index.
            if (version.length() <= 0) {
                AppUtils.logEntryUnflushed(-8944338497618087711L, new Object [] { resourceName + "" });
                return;
            }

            String cacheFileName = directory + filePrefix + version + fileSuffix;
            InputStream cacheStream = null;
            cacheFile = openFile(cacheFileName, accessMode);
            if (!cacheFile.exists()) {
                AppUtils.closeConnection(cacheFile); cacheFile = null;
                // If current version resource not found, look for another version of the resource file
                String filename = AppUtils.findLatestFile(directory, filePrefix, fileSuffix, filePattern, null, version, null);
                if (filename != null) {
                    cacheFileName = directory + filename;
                    // Get the latest res
                    AppUtils.logEntry(5936441665051342711L, new Object [] { cacheFileName + "" });
                    cacheFile = openFile(cacheFileName, accessMode);
                    if (cacheFile == null || !cacheFile.exists()) {
                        if (cacheFile != null) {
                            AppUtils.closeConnection(cacheFile); cacheFile = null;
                        }
                        LicenseStore.logMessage("Res load did not find res for: " + resourceName + " " + version, "Could not load downloaded res");
                    }
                }
            }
            fileVersion = "";
            // Reaching here with no file leaves the index empty, and callers see every entry as
            // missing.
            if (cacheFile == null) return;
            try {
                cacheStream = openStream(cacheFile);
                // Move dataPos forward as data is read in
                byte[] dataBuf = new byte[24];  // initial header read
                // A short header read becomes an EOFException, which readEntry treats as final and
                // does not retry.
                if (AppUtils.readInto(cacheStream, dataBuf) != dataBuf.length) {
                    throw new EOFException();
                }

                int dataPos = 0;
                String fileVer1 = new String(dataBuf, dataPos, 10, "UTF-8").trim(); dataPos += 10;
                // When the first 10-byte field compares above 2.12.61, a second 10-byte field
                // holds the file version. Otherwise the first field is the version and the index
                // length follows it directly.
                if (AppUtils.compareVersions(fileVer1, "2.12.61") > 0) {
                    fileVersion = new String(dataBuf, dataPos, 10, "UTF-8").trim(); dataPos += 10;
                } else {
                    fileVersion = fileVer1;
                }

                AppUtils.logEntryUnflushed(-3498702609781021188L, new Object [] { resourceName + "", cacheFileName + "", fileVersion + "" });

                if (index.isEmpty()) {
                    // Each index entry is a 16 byte name followed by position and length
                    int indexLen = AppUtils.readInt(dataBuf, dataPos); dataPos += 4;
                    long cacheFileSize = cacheFile.fileSize();
                    // The index must fit in the file after the 24-byte header; a negative or
                    // oversized length is handled like a truncated file.
                    if (indexLen < 0 || indexLen > cacheFileSize - 24) {
                        throw new EOFException();
                    }
                    // Each record takes 24 bytes: 16 for the name, 4 for the position and 4 for
                    // the length. A trailing partial record is ignored, so an indexLen of 80 gives
                    // 3 entries.
                    int indexEntries = (indexLen/24);

                    byte[] oldDataBuf = dataBuf;
                    // The buffer grows to header plus index, so dataPos, which already points past
                    // the header, reads the records in place.
                    dataBuf = new byte[indexLen+24];
                    System.arraycopy(oldDataBuf, 0, dataBuf, 0, 24);

                    if(AppUtils.readIntoRange(cacheStream, dataBuf, 24, indexLen) != indexLen) {
                       throw new EOFException();
                    }

                    for(int i = 0; i < indexEntries; i+= 1) {
                        String name = new String(dataBuf, dataPos, 16, "UTF-8").trim(); dataPos += 16;
                        int pos = AppUtils.readInt(dataBuf, dataPos); dataPos += 4;
                        int len = AppUtils.readInt(dataBuf, dataPos); dataPos += 4;
                        // The sum is formed in long, so a large position plus a large length
                        // cannot wrap around int and slip past the size check.
                        if (pos < 0 || len < 0 || (long) pos + (long) len > cacheFileSize) {
                            throw new EOFException();
                        }
                        Vector entry = new Vector();
                        entry.addElement(new Integer(pos));
                        entry.addElement(new Integer(len));
                        // A duplicate name replaces the earlier record.
                        index.put(name, entry);
                    }
                }
            } finally {
                /* Hand the stream back; it is only kept if it can be reset */
                returnStream(cacheStream);
            }
        } catch (Throwable t) {
            // Any failure, including a checked IOException from openFile, leaves here undeclared,
            // so the IOException and EOFException handlers in readEntry still catch it.
            throw sneakyThrow(t);
        }
    }

    public final synchronized byte[] getBytes(String entryName) {
        // Uses a new RawBlockReader for each call; the result is a byte array of the entry's
        // length, or null.
        return (byte[]) readEntry(entryName, new RawBlockReader(this));
    }

    public final synchronized Object readEntry(String entryName, BlockReader reader) {
        // While a recent load left the index empty, this returns null without trying another load.
        if(isStale()) {
            return null;
        }

        // The entry object to return
        Object block = null;
        int readPos = 0;
        int readLen = 0;
        boolean reload = false;

        InputStream cacheStream = null;
        // Up to five attempts. An IOException sets reload, so the next attempt resets and reloads
        // the file; a missing name is only logged and tried again, with a reload only if the index
        // is empty.
        for(int i = 0; i < 5; i++) {
            try {
                if(index.isEmpty() || reload) {
                    resetAndLoad(1);
                }
                if (index.containsKey(entryName) && cacheFile != null) {
                    Vector entry = (Vector) index.get(entryName);
                    readPos = ((Integer) entry.elementAt(0)).intValue();
                    readLen = ((Integer) entry.elementAt(1)).intValue();

                    // Skip to the entry and read it
                    cacheStream = openStream(cacheFile);
                    // Positions count from the start of the file, so the stream from openStream
                    // must begin at offset zero; returnStream keeps a stream only after resetting
                    // it.
                    AppUtils.skipFully(cacheStream, readPos);
                    block = reader.readBlock(cacheStream, readLen);
                    break;
                } else {
                    AppUtils.logEntry(-8247558864884557507L, new Object [] { entryName + "", index + "", cacheFile + "",  (cacheFile != null ? cacheFile.canRead() + "" : "false")});
                }
            } catch (EOFException ee) {
                // EOF means the file is shorter than its index claims; the file size is logged and
                // the loop stops with block still null.
                long curLen = -1;
                try {
                    if (cacheFile != null) {
                        curLen = cacheFile.fileSize();
                    }
                } catch (Throwable ee1) {
                    //ignore this exception
                }
                AppUtils.logEntry(5017584759269801619L, new Object[] {entryName+"", readLen+"", readPos+"", curLen+""});
                break;
            } catch (ResourceException re) {
                // The reader rejected the entry, retrying will not help
                AppUtils.logEntry(-517255361152900041L, new Object[] {entryName+"", readLen+"", readPos+""});
                // ResourceException is caught before the general IOException handler and returns
                // null at once.
                return block;
            } catch (IOException ioe) {
                //Unable to read from the file. Try recreating the file.
                AppUtils.logEntry(4029713903563886887L, new Object[] {entryName+"", i+"", ioe+""});
                reload = true;
            } finally {
                /* Hand the stream back; it is only kept if it can be reset */
                returnStream(cacheStream);
            }
        } // for
        return block;
    }

    /**
     * Returns true only if every byte of the entry reached os, in chunks of up to 1024 bytes with
     * a flush after each. The outLen argument is overwritten by the length from the index.
     */
    public final synchronized boolean copyEntryTo(String entryName, OutputStream os, int outLen) {
        long readPos = 0;
        int bytesRead = 0;
        int totRead = 0;
        boolean reload = false;
        InputStream cacheStream = null;

        for(int i = 0; i < 5; i++) {
            try {
                if(index.isEmpty() || reload) {
                    resetAndLoad(3);
                }
                if (index.containsKey(entryName) && cacheFile != null) {
                    Vector entry = (Vector) index.get(entryName);
                    readPos = ((Integer) entry.elementAt(0)).intValue();
                    outLen = ((Integer) entry.elementAt(1)).intValue();

                    // Skip to the entry and copy it
                    cacheStream = openStream(cacheFile);
                    // totRead survives across attempts, so a retry after an IOException skips past
                    // bytes already written. For example, position 1000 with 2048 bytes done
                    // resumes at offset 3048.
                    AppUtils.skipFully(cacheStream, (int) readPos + totRead);
                    byte [] buf = new byte[1024];
                    // bytesRead starts at 0, so the first pass always enters the loop.
                    while((totRead < outLen) && (bytesRead >= 0)) {
                        int len = outLen-totRead;
                        if(len > 0) {
                            len = (len > buf.length) ? buf.length : len;
                            bytesRead = cacheStream.read(buf, 0, len);
                            if (bytesRead <= 0) {
                                // EOF
                                break;
                            }
                            totRead += bytesRead;
                            os.write(buf, 0, bytesRead);
                            os.flush();
                        }
                    }
                    // A short read returns false without a retry.
                    if(totRead < outLen) {
                        //EOF
                        return false;
                    }
                    return true;
                } else {
                    AppUtils.logEntry(4466307640419130646L, new Object [] { entryName + "", index + "", cacheFile + "",  (cacheFile != null ? cacheFile.canRead() + "" : "false")});
                }
            } catch (IOException ioe) {
                //Unable to read from the file. Try recreating the file.
                AppUtils.logEntry(8299155957831351222L, new Object[] {entryName+"", i+"", ioe+""});
                reload = true;
            } finally {
                /* Hand the stream back; it is only kept if it can be reset */
                returnStream(cacheStream);
            }
        } // for
        // Reached when all five attempts failed or the entry was never found.
        return false;
    }

    public final synchronized boolean containsEntry(String entryName) {
        if(isStale()) {
            return false;
        }
        /* Load the index if needed before checking for the name. */
        try {
            if (false) {
                // load() rethrows IOException unchecked; this lets the catch below compile
                throw (IOException) null;
            }
            if(index.isEmpty()) {
                resetAndLoad(1);
            }
        } catch (IOException ioe) {
            AppUtils.logEntry(-4634344903047049392L, new Object [] { entryName + "", ioe });
            return false;
        }
        return index.containsKey(entryName);
    }

    public final synchronized void clearIndex() {
        index.clear();
    }

    private synchronized void closeStreams() {
        AppUtils.closeInput(cachedStream); cachedStream = null;
        AppUtils.closeConnection(cacheFile); cacheFile = null;
    }

    private synchronized FileConnection openFile(String fileName, int accessMode) throws IOException {
        FileConnection file = null;
        int i = 1;
        while(true) {
            try {
                // Mode 3 is passed through, every other mode opens with mode 1
                file = AppUtils.openFileConnection(fileName, ((accessMode == 3) ? accessMode : 1));
                break;
            } catch (IOException ioe) {
                AppUtils.logEntry(-1699643337641240847L, new Object[] {i + "", ioe + ""});
                // Up to five attempts 20 ms apart; the fifth failure is rethrown to the caller.
                if(i == 5) {
                    throw (ioe);
                } else {
                    try {
                        Thread.sleep(20);
                    } catch(InterruptedException ie) {
                        //...ignore the exception
                    }
                }
            }
            ++i;
        }
        return file;
    }

    protected final synchronized InputStream openStream(FileConnection cacheFile) {
        try {
            // The parameter shadows the field, and a kept stream is returned whichever connection
            // is passed in.
            if (cachedStream != null) {
                return cachedStream;
            }
            InputStream is = null;
            int i = 1;
            while(true) {
                try {
                    is = cacheFile.openInputStream();
                    break;
                } catch(IOException ioe) {
                    AppUtils.logEntry(3511090337492607956L, new Object[] {i + "", ioe + ""});
                    // Up to five attempts 20 ms apart; the fifth failure leaves through
                    // sneakyThrow unchanged.
                    if(i == 5) {
                        throw (ioe);
                    }
                    try {
                        Thread.sleep(20);
                    } catch(InterruptedException ie) {
                        //...ignore the exception
                    }
                }
                ++i;
            }
            return is;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected final synchronized void returnStream(InputStream os) {
        // Keep the stream open for sharing between users
        if(os != cachedStream) {
            // A stream other than the kept one means the kept one is no longer in use, so it is
            // closed; the field is cleared either way before deciding whether to keep os.
            AppUtils.closeInput(cachedStream);
        }
        cachedStream = null;
        if(os == null) {
            return;
        }
        if(keepStream) {
            try {
                // A stream is kept only if reset succeeds, so the next openStream caller starts
                // from the beginning.
                os.reset(); cachedStream = os; return;
            } catch (Throwable t) {
                // Ignore
            }
        }
        // If reset is not supported then close the stream
        AppUtils.closeInput(os);
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call T is inferred as RuntimeException, so the compiler accepts the throw, and
        // the erased cast lets the original throwable through unchanged. Callers write throw
        // sneakyThrow(t), so control ends there.
        throw (T) thrown;
    }

} // ResourceCache
