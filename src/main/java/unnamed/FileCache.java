/*
 * Builds the paths of the app's cache files (group, web, data, index, .unq, thumbnail,
 * profile-picture, metadata and shadow files) and creates the directories that hold them. Most
 * static helpers append a suffix to a name and put the private directory in front.
 * ensureDirectories creates the thumbs, profpics, profpics-full, metadata and CROP directories and
 * empties CROP. The instance methods manage profile-picture entries in profpics: a name can have a
 * bare file, a marker file (name + '!') and variant files (name-key). findCachedName and hasEntry
 * delete surplus variants while they look an entry up.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileCache {

    private int count = 1;

    /**
     * Unlike the other directory helpers, this path has no trailing slash.
     */
    protected static String getMmsDir() {
        return AppConstants.privateDirectory + "MMS_files";
    }

    /**
     * Example: "abc" becomes "abc.grp"; groupPath puts the private directory in front.
     */
    private static String most(String theName) {
        return theName + ".grp";
    }

    protected static String groupPath(String theName) {
        return AppConstants.privateDirectory + most(theName);
    }

    /**
     * Example: "x" becomes "x.grp2", and group2Path gives privateDirectory + "x.grp2".
     */
    protected static String g2(String gpath) {
        return gpath + ".grp2";
    }

    protected static String group2Path(String gpath) {
        return AppConstants.privateDirectory + g2(gpath);
    }

    /**
     * Only this helper and the .unq and thumbnail helpers pass the name through sanitizeSlashes;
     * the group, data and index names are used as given.
     */
    private static String xml(String theName) {
        return  AppUtils.sanitizeSlashes(theName) + ".web";
    }

    protected static String webFilePath(String theName) {
        return AppConstants.privateDirectory + xml(theName);
    }

    /**
     * Example: "x" becomes "x-2.data".
     */
    protected static String dataName(String gpath) {
        return gpath + "-2.data";
    }

    protected static String dataFilePath(String thepath) {
        return AppConstants.privateDirectory + dataName(thepath);
    }

    /**
     * Data and index files are keyed by the message key's jid, so every message with the same jid
     * maps to the same pair of files.
     */
    protected static String dataPathFor(Message msg) {
        return dataFilePath(msg.key.jid);
    }

    protected static String ndxPathFor(Message msg) {
        return indexFilePath(msg.key.jid);
    }

    protected static String indexFilePath(String theName) {
        return AppConstants.privateDirectory + ndxName(theName);
    }

    /**
     * Example: "x" becomes "x.ndx".
     */
    protected static String ndxName(String gpath) {
        return gpath + ".ndx";
    }

    /**
     * Unlike the data and index files, this path is keyed by the message id, so each message id
     * gets its own .unq file.
     */
    protected static String sha1Path(MessageKey mk) {
        return AppConstants.privateDirectory + AppUtils.sanitizeSlashes(mk.id) + ".unq";
    }

    protected static String unqPathFor(Message msg) {
        return sha1Path(msg.key);
    }

    /**
     * Thumbnails on the media root (memory card); thumbsDirPath is the fallback inside the private
     * directory.
     */
    protected static String thumbsDir() {
        return AppUtils.getMediaRootDirectory() + "thumbs/" ;
    }

    /**
     * Returns at once when no memory card is present. The directory connection is closed and set
     * to null before "nomedia" is opened, so the finally block closes only the connection still
     * open. An IOException is logged, not thrown.
     */
    public static void ensureThumbsDir() {
        if(!MediaInfo.isMemoryCardAvailable()) {
            return;
        }
        FileConnection fc = null;
        try {
            String ts = thumbsDir();
            fc = AppUtils.openFileConnection(ts, Connector.READ_WRITE);
            if(!fc.exists()) {
                fc.mkdir();
                AppUtils.closeConnection(fc);
                fc = null;
                // The "nomedia" file is created only on the Asha platform and only right after the
                // directory was created, not when it already existed.
                if(PlatformDetector.ashaPlatform) {
                    fc = AppUtils.openFileForWrite(ts + "nomedia");
                }
            }
        } catch(IOException ioe) {
            AppUtils.logEntry(9128300915678670894L, new Object[] { ioe.toString() });
        } finally {
            AppUtils.closeConnection(fc);
        }
    }

    private static String thumbsDirPath() {
        return AppConstants.privateDirectory + "thumbs/";
    }

    /**
     * Concatenates jid, '1' or '0' for fromMe, then the sanitized id; e.g. jid "j", fromMe true,
     * id "m" gives "j1m".
     */
    protected static String th(MessageKey mk) {
        return mk.jid + (mk.fromMe ? '1' : '0') + AppUtils.sanitizeSlashes(mk.id);
    }

    /** Name filter that matches the thumbnail files of the message. */
    protected static String thumbKey(MessageKey mk) {
        return th(mk) + '*';
    }

    protected static String thumbPath(MessageKey mk) {
        return thumbsDir() + th(mk);
    }

    protected static String localThumbPath(MessageKey mk) {
        return thumbsDirPath() + th(mk);
    }

    public static String profPicsDir() {
        return AppConstants.privateDirectory + "profpics/" ;
    }

    public static String profPicsFullDir() {
        return AppConstants.privateDirectory + "profpics-full/";
    }

    protected static String metadataDir() {
        return AppConstants.privateDirectory + "metadata/";
    }

    protected static String shadowName(String baseFileName) {
        return AppConstants.privateDirectory + baseFileName + "-shad";
    }

    protected static String shadowIndexName(String baseFileName) {
        return AppConstants.privateDirectory + baseFileName + "-shad.ndx";
    }

    /**
     * Appends the count to the base name, e.g. count 2 gives thumbPath(mk) + "2". The card path is
     * used only when a card is present and that file already exists there. Otherwise the private
     * path is returned without checking that it exists. An IOException during the check is logged
     * and counts as not on the card.
     */
    public static String resolveThumbPath(MessageKey mk, int thumbcount, boolean checkExistance) {
        String thumbfile = thumbPath(mk) + thumbcount;
        boolean canBuildThumbOnSdCard = false;
        try {
            canBuildThumbOnSdCard = MediaInfo.isMemoryCardAvailable() && AppUtils.fileExists(thumbfile);
        } catch(IOException t) {
            AppUtils.logEntry(793819902172994051L, new Object[] { t.toString() });
        }
        // fall back to the private thumbs directory
        if(!canBuildThumbOnSdCard) {
            thumbfile = localThumbPath(mk) + thumbcount;
        }
        return thumbfile;
    }

    /**
     * Each directory is handled in its own try block, so a failure on one is logged and the later
     * directories are still attempted.
     */
    public static void ensureDirectories() {

        FileConnection fc = null;

        // Creates the card thumbs directory first; it returns early when no card is present, which
        // does not stop the private directories below.
        ensureThumbsDir();

        try {
            fc = AppUtils.openFileConnection(thumbsDirPath(), Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.mkdir();
            }
        } catch (Throwable t) {
            AppUtils.logEntry(2126642651380812083L, new Object[] { t.toString() });
        } finally {
            AppUtils.closeConnection(fc);
        }

        try {
            fc = AppUtils.openFileConnection(profPicsDir(), Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.mkdir();
            }
        } catch (Throwable t) {
            AppUtils.logEntry(-4055771290516143023L, new Object[] { t.toString() });
        } finally {
            AppUtils.closeConnection(fc);
        }

        try {
            fc = AppUtils.openFileConnection(profPicsFullDir(), Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.mkdir();
            }
        } catch (Throwable t) {
            AppUtils.logEntry(-5942222682473777399L, new Object[] { t });
        } finally {
            AppUtils.closeConnection(fc);
        }

        try {
            fc = AppUtils.openFileConnection(metadataDir(), Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.mkdir();
            }
        } catch (Throwable t) {
            AppUtils.logEntry(6756534746883315070L, new Object[] { t.toString() });
        } finally {
            AppUtils.closeConnection(fc);
        }

        // CROP is created when missing; when it exists, its contents are deleted.
        String cropDir = AppConstants.privateDirectory + "CROP/";

        try {
            fc = AppUtils.openFileConnection(cropDir, Connector.READ_WRITE);

            if (!fc.exists()) {
                fc.mkdir();
            }
            else {
                // empty the crop directory
                for (Enumeration e = fc.list(); e.hasMoreElements(); ) {
                    String s = (String)e.nextElement();
                    FileConnection f = null;
                    try {
                        f = AppUtils.openFileConnection(cropDir + s, Connector.READ_WRITE);
                        f.delete();
                    } catch (Throwable t) {
                        // just in case we can't delete a particular file.
                    } finally {
                        AppUtils.closeConnection(f);
                    }
                }
            }

        } catch (Throwable t) {
            AppUtils.logEntry(9166536454967886811L, new Object[] { t.toString() });
        } finally {
            AppUtils.closeConnection(fc);
        }
    }

    //** retrieves timestamp
    private long getFileTime(String theName) {
        String src = profPicPath(theName);
        return AppUtils.getFileLastModified(src);
    }

    /**
     * @return true if the cached file exists and is at most a week old
     */
    public final boolean isFresh(String fileName) {
        // ensureFreshFile must succeed first; only then is the timestamp checked.
        String src = profPicPath(fileName);
        long entryTime = 0;

        if (!AppUtils.ensureFreshFile(src)) {
            return false;
        }

        entryTime = getFileTime(fileName);

        long delta = System.currentTimeMillis() - entryTime;
        // The absolute value makes a timestamp more than a week in the future count as stale too.
        // Example: modified 8 days ago gives 691200000, which exceeds 604800000, so false.
        delta = Math.abs(delta);
        if (delta > 604800000L) {
            AppUtils.logEntry(9027628188813643714L, new Object[] { delta + "" });
            return false;
        }

        return true;
    }

    /**
     * A missing file returns true without touching the marker. A zero-size file is deleted; a
     * non-empty file is kept. Otherwise the result is that of ensureFreshFile on the marker path
     * (name + '!'). An IOException is logged and returns false.
     */
    public final boolean clearEntry(String theName) {

        FileConnection fc = null;

        try {
            String fileName = profPicPath(theName);
            fc = AppUtils.openFileConnection(fileName, Connector.READ_WRITE);

            if (!fc.exists()) {
                return true;
            }

            if (fc.fileSize() == 0) {
                fc.delete();
            }

        } catch (IOException t) {
            AppUtils.logEntry(-6505242661029587205L, new Object[] { t });
            return false;
        } finally {
            AppUtils.closeConnection(fc);
        }

        return AppUtils.ensureFreshFile(markerPath(theName));
    }

    /**
     * Looks up the cached profile picture entry for the given name in the
     * profpics directory and returns the part of its file name after the name
     * and separator, or null. Superseded entries are deleted along the way.
     */
    public final String findCachedName(String theName, boolean ensure) {

        String dir = profPicsDir();
        String wildcardName = theName + '*';
        String ctName = markerName(theName);

        FileConnection fc = null;

        try {
            String src = profPicPath(theName);
            fc = AppUtils.openFileConnection(dir, Connector.READ);
            if (!fc.isDirectory()) {
                return null;
            }

            Enumeration entries = null;
            String filename = null;
            long fileLastModified = -1;
            long ctLastModified = -1;
            long fileSystemFileLM = -1;
            boolean hasMoreFiles = false;

            // The wildcard matches the bare file, the marker (name + '!') and every variant such
            // as name-key.
            entries = fc.list(wildcardName, false);
            if (!entries.hasMoreElements()) {
                // no entries in profpics dir
                return null;
            }

            while (entries.hasMoreElements()) {

                String item = (String) entries.nextElement();

                // Bare file. Whichever of bare file and marker is listed second reads the bare
                // file's time, so fileSystemFileLM is set only when both exist.
                if (!AppUtils.stringsDiffer(item, theName)) {
                    hasMoreFiles = true;
                    if (ctLastModified != -1) {
                        fileSystemFileLM = AppUtils.getFileLastModified(src);
                    }
                }
                else if (!AppUtils.stringsDiffer(item, ctName)) {
                    ctLastModified = AppUtils.getFileLastModified(dir + item);
                    if(hasMoreFiles) {
                        fileSystemFileLM = AppUtils.getFileLastModified(src);
                    }
                }
                else {
                    // First variant. Its time is read only if more entries follow or the marker
                    // was already seen; a lone variant keeps fileLastModified at -1.
                    if (filename == null) {
                        filename = item;
                        if (entries.hasMoreElements() || ctLastModified != -1) {
                            fileLastModified = AppUtils.getFileLastModified(dir + item);
                        }
                    }
                    else {
                        // keep only the newest of the other entries
                        long fileTime = AppUtils.getFileLastModified(dir + item);
                        // Swaps so that the older file of the pair is deleted. Example: "n-a" at
                        // 100, then "n-b" at 200, keeps "n-b" and deletes "n-a".
                        if (fileLastModified < fileTime) {
                            String t = filename;
                            filename = item;
                            item = t;
                            fileLastModified = fileTime;
                        }
                        AppUtils.deleteFile(dir + item);
                    }
                }
            }

            // A marker newer than both the variant and the bare file makes the lookup return null
            // unless ensure is set. An older marker is deleted. With no marker, ctLastModified is
            // -1 and neither branch acts.
            if (ctLastModified > fileLastModified && ctLastModified > fileSystemFileLM) {
                if (!ensure) {
                    return null;
                }
            } else if (ctLastModified != -1) {
                AppUtils.deleteFile(dir + ctName);
            }

            if (filename == null) {
                // no entry found in cache
                return null;
            }

            // A variant without a bare file is deleted and null is returned.
            if (!hasMoreFiles && filename != null) {
                AppUtils.deleteFile(dir + filename);
                return null;
            }

            // Skips the name plus one separator character, e.g. "n-abc" with name "n" gives "abc".
            // An empty remainder falls through to null.
            String profilePicPart = filename.substring(theName.length() + 1) ;
            if (profilePicPart.length() > 0) {
                return profilePicPart;
            }
        }
        catch (Throwable t) {
            // Any Throwable is logged and the method returns null.
            AppUtils.logEntry(-4924642356487374168L, new Object[] { t });
        } finally {
            AppUtils.closeConnection(fc);
        }

        return null;
    }

    /**
     * Deletes other entries for this name in the profpics directory.
     * @return true if the entry for the given extra part exists, or no extra
     * part was given
     */
    public final boolean hasEntry(String theName, String extra) {

        // A null extra leaves theNameCt null, so no variant is kept and the method returns true
        // after deleting them.
        String wildcardName = theName + '*';
        String theNameCt = null;
        if (extra != null) {
            theNameCt = joinKey(theName, extra);
        }

        FileConnection fc = null;

        try {
            String dir = profPicsDir();

            fc = AppUtils.openFileConnection(dir, Connector.READ);
            if (!fc.isDirectory()) {
                return false;
            }

            Enumeration entries = null;
            boolean failureInfraction = true;

            entries = fc.list(wildcardName, false);

            while (entries.hasMoreElements()) {

                String item = (String) entries.nextElement();

                // The bare file is never deleted here.
                if (!AppUtils.stringsDiffer(item, theName)) {
                    continue;
                }

                if (!AppUtils.stringsDiffer(item, theNameCt)) {
                    failureInfraction = false;
                } else {
                    // Any match other than the bare file and name-extra is deleted, including the
                    // marker file (name + '!').
                    String otherFile = dir + item;
                    AppUtils.deleteFile(otherFile);
                }
            }

            if (!failureInfraction || theNameCt == null) {
                return true;
            }

            // The requested variant was not listed, so the result comes from ensureFreshFile on
            // its path.
            return AppUtils.ensureFreshFile(dir + theNameCt);

        } catch (Throwable t) {
            AppUtils.logEntry(3920035214531930722L, new Object[] { t });
        } finally {
            AppUtils.closeConnection(fc);
        }

        return false;
    }

    //** this is full path
    public final String profPicPath(String theName) {
        return profPicsDir() + theName;
    }

    //** this is full path
    public final String fullSizePath(String theName) {
        return profPicsFullDir() + theName + ".jpg";
    }

    /**
     * Example: "n" and "k" give "n-k"; findCachedName skips this '-' through its + 1.
     */
    private static String joinKey(String name, String key) {
        return name + '-' + key;
    }

    private static String markerName(String theName) {
        return theName + '!';
    }

    private String markerPath(String theName) {
        return profPicsDir() + markerName(theName);
    }

    /**
     * @return true if the private directory exists and less than 100000 bytes
     * are available there
     */
    public static boolean isLowOnSpace() {

        FileConnection fc = null;

        try {
            String sourceDirectory = AppConstants.privateDirectory;
            fc = AppUtils.openFileConnection(sourceDirectory, Connector.READ);
            return fc.exists() && fc.availableSize() > -1L && fc.availableSize() < 100000L;
        } catch (Exception availableSizeEx) {
        } finally {
            AppUtils.closeConnection(fc);
        }
        return false;
    }

    protected static String pushDirty() {
        return AppConstants.privateDirectory + "push_dirty";
    }

    /**
     * The file holds an int, which is read and discarded, followed by the boolean returned. A
     * missing file or any read error is logged and gives false.
     */
    public final boolean readPushDirty() {

        FileConnection fc = null;
        DataInputStream dis = null;

        try {
            String fileName = pushDirty();
            fc = AppUtils.openFileConnection(fileName, Connector.READ);
            dis = fc.openDataInputStream();
            dis.readInt();
            return dis.readBoolean();
        }
        catch(Exception e) {
            AppUtils.logEntry(-1561813184087784169L, new Object[] { e.toString() });
        }
        finally {
            AppUtils.closeInput(dis);
            AppUtils.closeConnection(fc);
        }
        return false;
    }
}
