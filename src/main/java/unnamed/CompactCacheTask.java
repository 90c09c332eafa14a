/*
 * Removes one message's records from a chat's index file, which holds fixed 64-byte records. run
 * hands the work to rebuild. When the matching record is the last one, rebuild cuts it off in
 * place, drops the receipt-cache entry, deletes the message's thumbnails and passes the chat-store
 * entry back to loadEntry. Otherwise it streams every record into a sibling file named with a
 * "NEW" suffix, skipping the matches, then deletes the original and renames the copy into place.
 * The returned boolean reports the outcome, and a partial copy is deleted when success was not
 * recorded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class CompactCacheTask extends NetTask {

    /** Chat key whose index should be compacted. */
    private final MessageKey chatId;

    /** Chat database to resync after compaction. */
    private final ChatDatabase db;

    /** Cache whose snapshot must be invalidated after compaction. */
    private final StoredReceiptStore cache;

    /** Create a compaction task for a chat index. */
    public CompactCacheTask(MessageKey key, ChatDatabase db, StoredReceiptStore cache) {
        this.chatId = key;
        this.db = db;
        this.cache = cache;
    }

    /** Compact the index for the configured chat. */
    public boolean run() {
        return rebuild(chatId, db, cache);
    }

    /** Physical rebuild of an index file without the entries of the given message. */
    private static boolean rebuild(MessageKey chatId, ChatDatabase db, StoredReceiptStore cache) {
        // The record count is the file size divided by 64 in integer arithmetic, so trailing bytes
        // short of a full record are not counted.
        String pathU = FileCache.indexFilePath(chatId.jid);
        FileConnection u = null;
        FileConnection tempFc = null;
        InputStream fis = null;
        LimitedInputStream bis = null;
        LimitedInputStream2 bis2 = null;
        DataInputStream dis = null;
        OutputStream ot = null;
        DataOutputStream dos = null;

        new Vector();
        boolean result = false;
        // k counts the copy loop's passes and goes into the log entries, including the failure
        // log, to show where copying stopped.
        int k = -1;

        try {
            // The file is opened read-only for inspection and reopened read-write only for the
            // truncate or delete steps.
            u = AppUtils.openFileConnection(pathU, Connector.READ);
            long uDatSize;
            int indexCount;
            if ((indexCount = (int)((uDatSize = u.fileSize())/64)) > 0) {

                fis = u.openInputStream();
                // Shifting by 6 multiplies by 64: with a 320-byte file, indexCount is 5 and the
                // last record starts at byte 256.
                long startAt = (indexCount-1)<<6;
                AppUtils.skipFully(fis, startAt);
                // Only the final record is read here, and the streams are closed at once because
                // the copy path below reopens the file from its start.
                IndexRecord ir = IndexRecord.readRecord(dis = new DataInputStream(fis));
                AppUtils.closeInput(dis); dis = null;
                AppUtils.closeInput(fis); fis = null;
                // A match needs both the same message id and the same marked/fromMe flag. When the
                // match is the final record, no copy is needed: truncating the 320-byte file at
                // 256 keeps the first four records.
                if (ir.key.equals(chatId.id) && ir.marked == chatId.fromMe) {
                    AppUtils.logEntry(-3217490721874065931L, new Object[] {
                                          "" + chatId, "" + indexCount, "" + uDatSize, "" + startAt});

                    AppUtils.closeConnection(u);
                    // Truncation needs write access, so the read-only connection is replaced by a
                    // read-write one.
                    u = AppUtils.openFileConnection(pathU, Connector.READ_WRITE);
                    u.truncate(startAt);
                    AppUtils.closeConnection(u);

                    notifyCache(chatId, cache);
                    deleteTempFiles(chatId);

                    MainController.getInstance().chatStore.loadEntry(db, MainController.getInstance().chatStore.getEntry(chatId.jid));
                    return result = true;
                }

                // copy the remaining entries to a temp file
                fis = u.openInputStream();
                int len = (int)Math.min(uDatSize, 4096);
                bis = new LimitedInputStream(fis, len);
                bis2 = new LimitedInputStream2(bis);
                dis = new DataInputStream(bis2);

                tempFc = AppUtils.openFileForWrite(pathU + "NEW");

                AppUtils.logEntry(2604510495106433977L, new Object[] {
                                      "" + chatId, "" + indexCount, "" + uDatSize});
                ot = tempFc.openOutputStream();
                dos = new DataOutputStream(ot);

                while (true) {
                    ++k;
                    try {
                        // The limit is reset to 64, one record's width, before every record, so
                        // each readRecord call starts with a fresh per-record allowance.
                        bis2.setLimit(64L);
                        // Records that differ in id or in marked flag are copied, and records
                        // matching both are dropped and logged.
                        if (!(ir = IndexRecord.readRecord(dis)).key.equals(chatId.id) || ir.marked != chatId.fromMe) {
                            IndexRecord.writeRecord(ir, dos);

                        } else {
                            AppUtils.logEntry(-6464545003664802281L, new Object[] {
                                                  "" + chatId});
                        }
                    } catch (EndOfRecordException e) {
                        // A record that raises EndOfRecordException is logged with its position k
                        // and is not copied, and the loop goes on to the next record.
                        AppUtils.logEntry(6021195133888294159L, new Object[] {
                                              "" + k});
                    } catch (EOFException e) {
                        // EOF ends the loop. If remaining() still equals the 64 set before this
                        // read, a different log entry is written than when part of a record had
                        // already been consumed.
                        if (bis2.remaining() == 64L) {
                            AppUtils.logEntry(-7061740154242212844L, new Object[] {
                                                  "" + k});
                        } else {
                            AppUtils.logEntry(3193984346238277223L, new Object[] {
                                                  "" + k});
                        }

                        break;
                    }
                }

                // The copy is flushed before the original is deleted, so every kept record has
                // reached the temp file first.
                dos.flush();

                AppUtils.closeInput(dis); dis = null;
                AppUtils.closeInput(bis2); bis2 = null;
                AppUtils.closeInput(bis); bis = null;
                AppUtils.closeInput(fis); fis = null;
                AppUtils.closeConnection(u);

                u = AppUtils.openFileConnection(pathU, Connector.READ_WRITE);
                // The original is deleted first because FileConnection.rename fails when a file
                // with the target name already exists.
                u.delete();
                AppUtils.closeConnection(u); u = null;

                tempFc.rename(FileCache.ndxName(chatId.jid));

                // Success is recorded only after the rename, so an exception before this point
                // leaves result false and the temp copy is removed in finally.
                result = true;

                deleteTempFiles(chatId);
            } else {
                // An index with no complete 64-byte record has nothing to compact, and this counts
                // as success.
                AppUtils.logEntry(-7939933634078958612L, new Object[] {
                                      "" + chatId, "" + indexCount, "" + uDatSize});
                result = true;
            }

            return result;

        } catch (Throwable thr) {
            // Any Throwable is logged with the chat key and k, and the method returns result,
            // which is still false unless success was already recorded.
            AppUtils.logEntry(2513373274585865333L, new Object[] {
                                  "" + chatId, "" + k, thr
                              });

            return result;

        } finally {
            // The temp copy is deleted only when the rebuild did not succeed. A failure to delete
            // it is ignored so that the closes below still run.
            if (result == false) { // failed
                if (tempFc != null) {
                    try {
                        tempFc.delete();
                    } catch (Exception e) {
                        // can't delete
                    }
                }
            }

            // Streams closed on the normal path were set to null there, so these calls do not
            // close them a second time.
            AppUtils.closeInput(dis);
            AppUtils.closeInput(bis2);
            AppUtils.closeInput(bis);
            AppUtils.closeInput(fis);
            AppUtils.closeConnection(u);
            AppUtils.closeOutput(dos);
            AppUtils.closeOutput(ot);
            AppUtils.closeConnection(tempFc);
        }
    }

    /** Give the compaction task a concrete scheduling priority. */
    public int priority() {
        return 32;
    }

    /** Notify the receipt cache that the chat snapshot is stale. */
    public static void notifyCache(MessageKey chatId, StoredReceiptStore cache) {
        // A null cache skips the step. Otherwise the entry for this chat jid and message id is
        // removed.
        if (cache != null) {
            cache.removeCached(chatId.jid, chatId.id);
        }
    }

    /** Delete the thumbnail files belonging to the given message. */
    public static void deleteTempFiles(MessageKey chatId) {

        FileConnection fc = null;
        FileConnection d = null;

        try {
            fc = AppUtils.openFileConnection(FileCache.thumbsDir(), Connector.READ_WRITE);

            if (fc.exists()) {
                // With includeHidden set to true, list returns every entry in the thumbnails
                // directory that matches this message's thumbKey filter, hidden files included.
                Enumeration e = fc.list(FileCache.thumbKey(chatId), true);
                while (e.hasMoreElements()) {
                    String qf = (String)e.nextElement();

                    // Each file is deleted in its own try block, so a failure on one file is
                    // swallowed and the remaining matches are still tried.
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
        } catch (Throwable thr) {

            // log at least
            AppUtils.logEntry(7018100969897162652L, new Object[] {
                                  "" + chatId
                              });
        } finally {
            // Failures while opening or listing the directory are logged and not rethrown, and the
            // directory connection is closed either way.
            AppUtils.closeConnection(fc);
        }
    }
}
