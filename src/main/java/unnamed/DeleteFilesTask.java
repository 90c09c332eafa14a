/*
 * Deletes every stored file of one chat: the data file, the shadow file and its index, the
 * metadata entry, the index file and the chat's thumbnails. deleteAll wraps each group of removals
 * in its own try block, so a failure stops only that group. A failure is logged with the masked
 * jid and makes the result false, while the later groups still run. Thumbnails go through
 * deleteMatching, whose errors are swallowed and never affect the result.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class DeleteFilesTask extends NetTask {

    /** Chat jid whose files are cleared. */
    private String jid;

    /** Create a cleanup task for one chat. */
    public DeleteFilesTask(String jid) {
        this.jid = jid;
    }

    /** Delete all files associated with the configured chat. */
    public boolean run() {
        return deleteAll(jid);
    }

    /** Delete primary, auxiliary, and cached files for a chat. */
    private static boolean deleteAll(String jid) {
        FileConnection fc = null;
        boolean result = true;

        try { // delete data file
            fc = AppUtils.openFileConnection(FileCache.dataFilePath(jid), Connector.READ_WRITE);
            // Existence is checked first, so a chat that never had this file still counts as
            // success.
            if (fc.exists()) {
                fc.delete();
            }
        } catch (Throwable e) {
            AppUtils.logEntry(3867813554636868748L, new Object[] {
                                  "" + AppUtils.maskJid(jid), e.toString()
                              });
            result = false;

        } finally {
            AppUtils.closeConnection(fc);
        }

        // The shadow file and its index share one try block, so if deleting the shadow file
        // throws, the shadow index is not attempted.
        try {
            fc = AppUtils.openFileConnection(FileCache.shadowName(jid), Connector.READ_WRITE);
            if (fc.exists()) {
                fc.delete();
            }

            // The first connection is closed before fc is reused, because the finally block closes
            // only the last one.
            AppUtils.closeConnection(fc);
            fc = AppUtils.openFileConnection(FileCache.shadowIndexName(jid), Connector.READ_WRITE);
            if (fc.exists()) {
                fc.delete();
            }
        } catch (Throwable e) {
            AppUtils.logEntry(8614048119980969201L, new Object[] {
                                  "" + AppUtils.maskJid(jid), e.toString()
                              });
            result = false;

        } finally {
            AppUtils.closeConnection(fc);
        }

        try {
            // The metadata path is the metadata directory with the raw jid appended, not a name
            // built by FileCache.
            fc = AppUtils.openFileConnection(FileCache.metadataDir() + jid, Connector.READ_WRITE);
            if (fc.exists()) {
                fc.delete();
            }
        } catch (Throwable e) {
            AppUtils.logEntry(1397518248743148679L, new Object[] {
                                  "" + AppUtils.maskJid(jid), e.toString()
                              });
            result = false;

        } finally {
            AppUtils.closeConnection(fc);
        }

        try { // delete index file
            fc = AppUtils.openFileConnection(FileCache.indexFilePath(jid), Connector.READ_WRITE);
            if (fc.exists()) {
                fc.delete();
            }
        } catch (Throwable e) {
            AppUtils.logEntry(875057775307652542L, new Object[] {
                                  "" + AppUtils.maskJid(jid), e.toString()
                              });
            result = false;

        } finally {
            AppUtils.closeConnection(fc);
        }

        // delete thumb files
        deleteMatching(jid);

        // The result reflects only the four groups above; thumbnail failures never change it.
        return result;
    }

    /** Delete all thumbnail files whose names match the supplied pattern. */
    public static void deleteMatching(String lastKey) {
        FileConnection fc = null;
        FileConnection d = null;

        try {
            fc = AppUtils.openFileConnection(FileCache.thumbsDir(), Connector.READ_WRITE);

            if (fc.exists()) {
                // lastKey is passed to list as the filter pattern, so its wildcards decide which
                // thumbnails match, and hidden files are included.
                Enumeration e = fc.list(lastKey, true);
                while (e.hasMoreElements()) {
                    String qf = (String)e.nextElement();

                    // Each file is deleted in its own try block with errors ignored, so the
                    // remaining matches are still tried.
                    try {
                        AppUtils.logEntry(7031180297088317542L, new Object[] {
                                              "" + qf
                                          });

                        d = AppUtils.openFileConnection(FileCache.thumbsDir() + qf, Connector.READ_WRITE);
                        d.delete();

                    } catch (Throwable thr) {

                    } finally {
                        AppUtils.closeConnection(d);
                    }
                }
            }
        } catch (Throwable e) {

        } finally {
            // Errors opening or listing the directory are swallowed without any log entry.
            AppUtils.closeConnection(fc);
        }
    }
}
