/*
 * Static helpers that choose how an Opus clip is played and manage its decoded cache file.
 * openPlayer sends clips with a duration over 30 to createCachedPlayer, which decodes the whole
 * file into a WAV file beside the source and hands that path to the platform Manager. Shorter
 * clips get an OpusPlayer that decodes while playing. toCachePath derives the cache path from the
 * source path wherever the cache is written, played or deleted.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class PlayerFactory {
    private static String[] defaultTags = {"NN"};
    private static long expiryTime = System.currentTimeMillis() + 3600000;
    private static Vector cachedPlayers = null;

    /**
     * Returns null when the file is missing, 100 bytes or smaller, or fails to open, and closes
     * the connection on those paths. On success the OpusPlayer keeps the connection and closes it
     * in close(). The clip duration is passed as the player's bufferSize, with no cancel check.
     */
    public static Player openPlayer(String uri, int duration, CancelCheck cancelCheck, String tag) {
        Player result;
        FileConnection fileConn = null;
        // Long clips are decoded to a file first, short ones are decoded while playing
        if (shouldStream(duration)) {
            result = createCachedPlayer(uri, duration, cancelCheck, tag);
        } else {
            OpusBuffer buffer = new OpusBuffer(8192, true);
            try {
                fileConn = (FileConnection) AppUtils.openConnection(uri);
                if (fileConn.exists() && fileConn.fileSize() > 100) {
                    result = new OpusPlayer(buffer, null, duration, fileConn, tag, (byte) 0);
                } else {
                    AppUtils.closeConnection(fileConn);
                    return null;
                }
            } catch (Exception e) {
                AppUtils.logEntry(7203374147652337273L, new Object[]{new StringBuffer().append(tag).toString(), new StringBuffer().append(e).toString()});
                AppUtils.closeConnection(fileConn);
                return null;
            }
        }
        return result;
    }

    /**
     * Decodes the whole source into the cache file with no limit (-1) and returns true only when
     * the decoder reports success. stage records how far setup got and is logged if an exception
     * escapes. Sources that are missing or under 100 bytes return false before any cache file is
     * touched.
     */
    private static boolean downloadToCache(String sourceUri, CancelCheck cancelCheck, String tag) {
        FileConnection sourceConn = null;
        FileConnection cacheConn = null;
        OutputStream cacheOut = null;
        CacheWriter cacheWriter = null;
        InputStream sourceIn = null;
        String cachePath = toCachePath(sourceUri);
        boolean success = false;
        int stage = 0;
        try {
            sourceConn = (FileConnection) AppUtils.openConnection(sourceUri);
            if (!sourceConn.exists() || sourceConn.fileSize() < 100) {
                AppUtils.logEntry(6092121774247978574L, new Object[]{new StringBuffer().append(tag).toString(), new StringBuffer().append(sourceUri).toString()});
                return false;
            }
            stage = 23;
            sourceIn = sourceConn.openInputStream();
            stage = 24;
            cacheConn = (FileConnection) AppUtils.openConnection(cachePath);
            stage = 28;
            // An existing cache file is truncated to zero, so no bytes from an earlier decode
            // remain after the new output.
            if (cacheConn.exists()) {
                cacheConn.truncate(0);
            } else {
                cacheConn.create();
            }
            cacheOut = cacheConn.openOutputStream();
            cacheWriter = new CacheWriter(cacheConn, cacheOut);
            ProgressMonitor monitor = new ProgressMonitor(cancelCheck, tag);
            stage = 30;
            AppUtils.logEntry(899364965610726463L, new Object[]{new StringBuffer().append(tag).toString(), new StringBuffer().append(sourceUri).toString(), new StringBuffer().append(cachePath).toString()});
            long startTime = System.currentTimeMillis();
            try {
                stage = 32;
                OpusDecoder decoder = new OpusDecoder(monitor);
                stage = 34;
                success = decoder.decode(sourceIn, cacheWriter, -1);
                stage = 36;
                if (!success) {
                    AppUtils.logEntry(1969381125284628626L, new Object[]{new StringBuffer().append(decoder.getError()).toString()});
                }
            } catch (Throwable t) {
                AppUtils.logEntry(6261570054896981185L, new Object[]{new StringBuffer().append(t.toString()).toString()});
                success = false;
                stage = 38;
            }
            long fileSize = cacheConn.fileSize();
            long elapsedMs = System.currentTimeMillis() - startTime;
            // Elapsed time is rounded to whole seconds with a floor of one: 1499 ms gives 1, 1500
            // ms gives 2 and 200 ms gives 1.
            int elapsedSec = (int) Math.max(1, (elapsedMs + 500) / 1000);
            // rate is the cache size divided by 32, so 320000 bytes give 10000.
            long rate = fileSize / 32;
            AppUtils.logEntry(7075077289094138229L, new Object[]{new StringBuffer().append(fileSize).toString(), new StringBuffer().append(elapsedSec).toString(), new StringBuffer().append(rate).toString()});
        } catch (Exception outerE) {
            AppUtils.logEntry(-1953296440030801188L, new Object[]{new StringBuffer().append(stage).toString(), new StringBuffer().append(tag).toString(), new StringBuffer().append(outerE.toString()).toString()});
            // The finally block still runs before this return, so the cleanup happens on this path
            // too.
            return success;
        } finally {
            // Streams are closed before their connections, and cacheWriter, built over cacheOut,
            // is closed before it.
            AppUtils.closeInput(sourceIn);
            AppUtils.closeConnection(sourceConn);
            AppUtils.closeOutput(cacheWriter);
            AppUtils.closeOutput(cacheOut);
            // On any failure the partly written cache file is deleted, so a later play never finds
            // a truncated cache.
            if (!success) {
                try {
                    cacheConn.delete();
                } catch (Throwable t2) {
                    AppUtils.logEntry(7761961949523232707L, new Object[]{new StringBuffer().append(t2).toString()});
                }
            }
            AppUtils.closeConnection(cacheConn);
        }
        return success;
    }

    /**
     * Strips the last four characters when the path ends with AppConstants.encExtension and is
     * longer than four characters, then appends a dot and AppConstants.wavExtension. Other paths
     * keep their full name before the suffix.
     */
    private static String toCachePath(String sourceUri) {
        String baseName = sourceUri;
        if (sourceUri.endsWith(AppConstants.encExtension) && sourceUri.length() > 4) {
            baseName = sourceUri.substring(0, sourceUri.length() - 4);
        }
        return new StringBuffer().append(baseName).append(".").append(AppConstants.wavExtension).toString();
    }

    /**
     * Logs, fills the cache and returns a platform player for the cache path. Any failure or
     * exception gives null, so callers must check the result.
     */
    public static Player createCachedPlayer(String sourceUri, int duration, CancelCheck cancelCheck, String tag) {
        String cachePath = toCachePath(sourceUri);
        AppUtils.logEntry(9197740110715750920L, new Object[]{new StringBuffer().append(duration).toString()});
        try {
            if (!downloadToCache(sourceUri, cancelCheck, tag)) {
                return null;
            }
            AppUtils.logEntry(5820010600016933574L, new Object[]{new StringBuffer().append(cachePath).toString()});
            return Manager.createPlayer(cachePath);
        } catch (Exception e) {
            AppUtils.logEntry(5956563308631572399L, new Object[]{new StringBuffer().append(e.toString()).toString()});
            return null;
        }
    }

    /**
     * The cache is deleted only for paths ending in the Opus extension; other paths are left
     * alone.
     */
    public static void removeCached(String sourceUri) {
        if (isOpusFile(sourceUri)) {
            String cachePath = toCachePath(sourceUri);
            AppUtils.deleteFile(cachePath);
            AppUtils.logEntry(1858869870877770828L, new Object[]{new StringBuffer().append(cachePath).toString()});
        }
    }

    public static boolean isOpusFile(String path) {
        if (path == null || !path.endsWith(AppConstants.opusExtension)) {
            return false;
        }
        return true;
    }

    /**
     * A duration of 31 returns true and a duration of 30 returns false.
     */
    public static boolean shouldStream(int duration) {
        if (duration > 30) {
            return true;
        }
        return false;
    }
}
