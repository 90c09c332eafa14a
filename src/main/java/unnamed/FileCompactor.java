package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Trims a contact's index and data files to their newest records, keeping the two files in step.
 */
final class FileCompactor extends NetTask {

    /**
     * The path argument is kept as the jid that the file paths are built from.
     */
    public FileCompactor(final MessagingService store, final String path, final int sizeKbs,
                         final int compactThreshold, final StoredReceiptStore cache) {
        this.store = store;
        this.jid = path;
        this.sizeKbs = sizeKbs;
        this.compactThreshold = compactThreshold;
        this.cache = cache;
    }

    @Override
    public final boolean run() {
        compact(jid, sizeKbs, compactThreshold, cache);
        return true;
    }

    private final String jid;
    
	private final MessagingService store;

	/** Number of index records to keep in a compacted file */
	private int sizeKbs;

    /** Minimum number of index records after which a file is compacted */
    private int compactThreshold;

	private final StoredReceiptStore cache;

    /**
     * Always returns true, even after a failure, so the task never reports an error to its runner.
     */
    private static boolean compact(String jid, int maxSize, int compactThreshold, final StoredReceiptStore messageCache) {

        final String ndxPath = FileCache.indexFilePath(jid);
        final String dataPath = FileCache.dataFilePath(jid);

        FileConnection ndxFile = null, tmpNdxFile = null, dataFile = null, tmpDataFile = null;
        InputStream ins = null;
        DataInputStream dins = null;
        OutputStream out = null;
        DataOutputStream dout = null;

        // progress of the renames, used to revert file changes on failure
        // 0: nothing renamed yet
        // 1: the original index file was renamed to its backup name
        // 2,3: the new index file is in place (the data file may be backed up too);
        //      all of the files are deleted
        // 4: all files renamed
        int stage = 0;

        AppUtils.logEntry(8542687813381593333L, new Object[]
                {AppUtils.maskJid(jid)});
        try {

            ndxFile = AppUtils.openFileConnection(ndxPath, Connector.READ_WRITE);
            // Index records are 64 bytes each, so both limits are record counts shifted by 6; a
            // threshold of 100 records is 6400 bytes.
            final long ndxThreshold = compactThreshold << 6;
            final long bytesToKeep = maxSize << 6;

            // Compaction happens only when the index holds more than compactThreshold records;
            // otherwise the files are left untouched.
            if (ndxFile.fileSize() > ndxThreshold) {
                ins = ndxFile.openInputStream();
                dins = new DataInputStream(ins);

                // Skip the oldest records, so that only the last maxSize ones remain;
                // this also finds the offset where the main data file should be truncated.
                IndexRecord ir;
                long bytesSkipped = 0;
                // Example: a 640-byte index (10 records) keeping 4 records (256 bytes) skips 384
                // bytes, which is the 6 oldest records.
                final long bytesToSkip = ndxFile.fileSize() - bytesToKeep;
                int recCount = 0;
                // Each pass consumes exactly one 64-byte record, so the loop stops on a record
                // boundary.
                while (bytesSkipped < bytesToSkip) {
                    ir = IndexRecord.readRecord(dins);
                    bytesSkipped += 64L;

                    // notify the message cache (if any) that this message has been deleted.
                    MessageKey key = new MessageKey(jid, ir.marked, ir.key);
                    // Every dropped message is evicted from the cache and its temp files are
                    // removed before any file is rewritten.
                    CompactCacheTask.notifyCache(key, messageCache);

                    CompactCacheTask.deleteTempFiles(key);
                    recCount++;
                }

                // write out the remaining records, modifying their offsets on the fly
                // (IndexRecord.offset is mutable so we can read & write with one object)
                String tmpNdxPath = ndxPath + "NEW";
                tmpNdxFile = AppUtils.openFileForWrite(tmpNdxPath);
                out = tmpNdxFile.openOutputStream(0);
                dout = new DataOutputStream(out);

                // The first kept record's offset is where the surviving data begins, so it becomes
                // offset 0 in the new files.
                final IndexRecord oldNdx = IndexRecord.readRecord(dins);
                final long newerDataStart = oldNdx.offset;
                oldNdx.offset = 0;
                IndexRecord.writeRecord(oldNdx, dout);
                try {
                    // This loop only ends on EOFException at the end of the index; each offset is
                    // rebased by the same amount, so 5000 and 5300 become 0 and 300.
                    for(;;) {
                        ir = IndexRecord.readRecord(dins);
                        ir.offset -= newerDataStart;
                        IndexRecord.writeRecord(ir, dout);
                    }
                } catch (EOFException ignore) {}

                // Close the index streams, then copy the kept part of the data file into a new one.
                dins.close();
                dins = null;
                ins.close();
                ins = null;
                dout.close();
                dout = null;
                out.close();
                out = null;

                dataFile = AppUtils.openFileConnection(dataPath, Connector.READ_WRITE);
                ins = dataFile.openInputStream();
                // Drops the data of the skipped messages, so the new data file starts at the first
                // kept message.
                AppUtils.skipFully(ins, newerDataStart);

                AppUtils.logEntry(-6654011814850142925L, new Object[]
                        {"" + recCount, AppUtils.maskJid(jid), "" + dataFile.fileSize()
                });

                final String tmpDataPath = dataPath + "NEW";
                tmpDataFile = AppUtils.openFileForWrite(tmpDataPath);
                out = tmpDataFile.openOutputStream();
                try {
                    final byte[] bytes = new byte[2048];
                    // Copies everything after the skipped part until read() returns -1.
                    for (int n; (n = ins.read(bytes)) >= 0; ) {
                        out.write(bytes, 0, n);
                    }
                } catch (EOFException ignore) {
                    // it could have finished reading
                }
                ins.close();
                ins = null;
                out.close();
                out = null;

                {
                    // A time-based suffix gives the backups of each run a name of their own.
                    final String backupEnd = "BACKUP" + System.currentTimeMillis();
                    // The order matters because the catch block reverts the change according to
                    // the last stage reached.
                    ndxFile.rename(FileCache.ndxName(jid) + backupEnd);
                    stage = 1;
                    tmpNdxFile.rename(FileCache.ndxName(jid));
                    stage = 2;
                    dataFile.rename(FileCache.dataName(jid) + backupEnd);
                    stage = 3;
                    tmpDataFile.rename(FileCache.dataName(jid));

                    stage = 4;
                    // After a rename, these connections point at the backup names, so this removes
                    // only the old copies.
                    dataFile.delete();
                    ndxFile.delete();
                    AppUtils.logEntry(6966080964035044941L, new Object[]{AppUtils.maskJid(jid), "" + tmpDataFile.fileSize()});
                }
            } else {
                AppUtils.logEntry(-1711514758605278561L, new Object[]{"" + ndxFile.fileSize()});
            }

        } catch (Throwable e) {
            AppUtils.logEntry(-6225077882370930730L, new Object[]
                    {AppUtils.maskJid(jid), "" + stage, e.toString()});

            // try to revert file changes
            if (stage == 0) {
                if (tmpNdxFile != null) {
                    try {
                        tmpNdxFile.delete();
                    } catch (Exception e1) {
                    }
                }
                if (tmpDataFile != null) {
                    try {
                        tmpDataFile.delete();
                    } catch (Exception e1) {
                    }
                }

            } else if (stage == 1) {
                // restore the original index file and remove the new files
                try {
                    tmpDataFile.delete();
                    ndxFile.rename(FileCache.ndxName(jid));
                    tmpNdxFile.delete();
                } catch (Exception e1) {
                    AppUtils.logEntry(-7582584162120008863L, new Object[]{e1.toString()});
                }
            } else if (stage == 2 || stage == 3) {
                AppUtils.logEntry(4639844110543897634L, new Object[]{});
                try {
                    tmpNdxFile.delete();
                    tmpDataFile.delete();
                    dataFile.delete();
                    ndxFile.delete();
                } catch (Exception e1) {
                    AppUtils.logEntry(-3029312566193162862L, new Object[]{e1.toString()});
                }

            }
        } finally {
            AppUtils.closeInput(dins);
            AppUtils.closeInput(ins);
            AppUtils.closeOutput(dout);
            AppUtils.closeOutput(out);
            AppUtils.closeConnection(ndxFile);
            AppUtils.closeConnection(tmpNdxFile);
            AppUtils.closeConnection(dataFile);
            AppUtils.closeConnection(tmpDataFile);
        }
        return true;
    }
}
