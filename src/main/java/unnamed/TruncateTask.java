/*
 * Empties a chat's data and index files by truncating each one to zero length, then calls
 * DeleteFilesTask.deleteMatching for the same jid.
 */
package unnamed;

import javax.microedition.io.file.FileConnection;

final class TruncateTask extends NetTask {

    private String jid;
    private final MessagingService service;

    public TruncateTask(MessagingService service, String jid, DoneCallback cb) {
        super(null, cb);
        this.service = service;
        this.jid = jid;
    }

    public final boolean run() {
        return truncateFiles(jid);
    }

    private static boolean truncateFiles(String jid) {
        FileConnection fc = null;
        // Each file has its own try block, so a failure on the data file still lets the index file
        // be truncated; either failure makes the result false.
        boolean result = true;
        try {
            String path = FileCache.dataFilePath(jid);
            fc = AppUtils.openFileConnection(path, 3);
            if (fc.exists()) {
                fc.truncate(0L);
            }
        } catch (Throwable e) {
            // The logs show the jid only through AppUtils.maskJid.
            AppUtils.logEntry(4184331969069662460L, new Object[]{new StringBuffer().append("").append(AppUtils.maskJid(jid)).toString(), new StringBuffer().append("").append(e.toString()).toString()});
            result = false;
        } finally {
            AppUtils.closeConnection(fc);
        }
        try {
            String ndxPath = FileCache.indexFilePath(jid);
            fc = AppUtils.openFileConnection(ndxPath, 3);
            if (fc.exists()) {
                fc.truncate(0L);
            }
        } catch (Throwable e) {
            AppUtils.logEntry(6541552790341980629L, new Object[]{new StringBuffer().append("").append(AppUtils.maskJid(jid)).toString(), new StringBuffer().append("").append(e.toString()).toString()});
            result = false;
        } finally {
            AppUtils.closeConnection(fc);
        }
        // This runs after both truncations whatever their outcome, and its result does not affect
        // the return value.
        DeleteFilesTask.deleteMatching(jid);
        return result;
    }
}
