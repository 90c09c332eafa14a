/*
 * Stores variable-length records in one file, reads them back through RecordFile and lets
 * subclasses turn raw bytes into Record objects via parseRecord. Each record is written as an
 * active flag, a four-byte length and the payload. rewriteAll writes a record count at dataOffset
 * followed by every record and truncates the rest, while appendRecord adds one record at the end.
 * A removal either overwrites the record's flag byte with 0 or shifts the later bytes down over
 * it. The hasRecords flag lets lookups return early on an empty store, and lookups and writes are
 * synchronized on the store.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public abstract class RecordStore {

    protected static int copyBufferSize = 1024;
    protected static int intSize = 4;
    /**
     * One flag byte plus a four-byte length, so a record with a 32-byte payload occupies 5 + 32 =
     * 37 bytes, matching the 5 that encodeRecord adds per record.
     */
    protected static int recordHeaderSize = 1 +    /* boolean active */ intSize /* byte[] length */;

    protected String path;
    /**
     * rewriteAll writes the record count here, and scans start here. Compaction treats any file
     * content past this point as a non-empty store.
     */
    protected int dataOffset;
    /**
     * Lets lookups skip opening the file. Only compaction clears it, so flag-only deletes leave it
     * true.
     */
    protected boolean hasRecords;

    public RecordStore(String path, int dataOffset) {
        this.path = path;
        this.dataOffset = dataOffset;

        RecordFile rf = null;
        try {
            // Opened read-write so that a file that fails to read can be deleted in the catch
            // below.
            rf = new RecordFile(path, dataOffset, Connector.READ_WRITE, true);
            int numRecords = rf.countRecords();
            // hasRecords follows the count RecordFile reports; on failure it keeps its default
            // false.
            hasRecords = numRecords > 0;
            AppUtils.logEntry(7984225615891283412L, new Object[] {
                hasRecords ? "non-empty" : "empty",
                numRecords+"", path+"",
                (rf.connection != null ? rf.connection.fileSize() : -1) + ""
            });
        } catch (IOException e) {
            AppUtils.logEntry(7977355523659573227L, new Object[] {
                e+"", path+"",
                "" + rf +
                   (rf != null ? " fc: " + rf.connection +
                   " startoffset: " + RecordFile.getStartOffset(rf) +
                   " filesize: " + rf.fileSize
                   : ""), hasRecords+""
            });
            // On a read failure the streams are closed first and then the file is deleted, so the
            // store starts empty instead of failing on every later read.
            if(rf != null) {
                rf.closeStreams();
                try {
                    FileConnection connection = rf.connection;
                    if(connection != null)
                        connection.delete();
                } catch (IOException ure) {
                    AppUtils.logEntry(-4224500412666544604L, new Object[] {ure+""});
                }
            }
        } finally {
            if (rf != null)
                rf.close();
        }
    }

    public abstract Record parseRecord(byte[] data);

    /**
     * Reads only the single record that starts at startOff and returns it only if its id equals
     * id; a mismatch gives null, not a different record.
     */
    public final synchronized Record getRecordAt(int id, int startOff) {
        if (!hasRecords) return null;

        RecordFile rf = null;
        try {
            rf = new RecordFile(path, startOff, false);
            if (rf.hasNext()) {
                byte[] rawRecord = rf.readRecord();
                Record record = parseRecord(rawRecord);
                if (record != null && record.getId() == id)
                    return record;
            }
            return null;
        } finally {
            if (rf != null)
                rf.close();
        }
    }

    /**
     * Linear scan from dataOffset that returns the first parsed record whose id matches; records
     * that parse to null are skipped.
     */
    public final synchronized Record getRecordById(int id) {
        if (!hasRecords) return null;

        RecordFile rf = null;
        try {
            rf = new RecordFile(path, dataOffset);
            if (rf.isOpen()) {
                while (rf.hasNext()) {
                    byte[] rawRecord = rf.readRecord();
                    Record record = parseRecord(rawRecord);
                    if (record != null && record.getId() == id)
                        return record;
                }
            }

            return null;
        } finally {
            if (rf != null)
                rf.close();
        }
    }

    /**
     * Same scan, but it matches on getIdString, so a record whose id string is null never matches.
     */
    public final synchronized Record getRecordByName(String name) throws IOException {
        if (!hasRecords) return null;
        if (name == null) return null;

        RecordFile rf = null;
        try {
            rf = new RecordFile(path, dataOffset);
            if (rf.isOpen()) {
                while (rf.hasNext()) {
                    byte[] rawRecord = rf.readRecord();
                    Record record = parseRecord(rawRecord);
                    if (record != null && record.getIdString() != null
                    		&& record.getIdString().equals(name))
                        return record;
                }
            }
            return null;
        } finally {
            if (rf != null)
                rf.close();
        }
    }

    public final synchronized Record getLatest() {
        if (!hasRecords) return null;

        RecordFile rf = null;
        try {
            rf = new RecordFile(path, dataOffset);

            Record latestRecord = null;
            long latestTimestamp = -1;

            if (rf.isOpen()) {
                while (rf.hasNext()) {
                    byte[] rawRecord = rf.readRecord();
                    Record record = parseRecord(rawRecord);

                    // Because the test is >=, the last record in file order wins a tie. For
                    // example, two records stamped 100 yield the later one, and records that all
                    // report -1 yield the last one.
                    if (record != null
                          && record.getTimestamp() >= latestTimestamp) {
                        latestRecord = record;
                        latestTimestamp = record.getTimestamp();
                    }
                }
            }

            return latestRecord;
        } finally {
            if (rf != null)
                rf.close();
        }
    }

    /**
     * maxElements only sets the Vector's initial capacity; every parsed record is returned,
     * however many there are.
     */
    public final synchronized Vector readAll(int maxElements) {
        Vector output = new Vector(maxElements);

        if (!hasRecords) return output;

        RecordFile rf = null;
        try {
            rf = new RecordFile(path, dataOffset);
            if (rf.isOpen()) {
                while (rf.hasNext()) {
                    byte[] rawRecord = rf.readRecord();
                    Record record = parseRecord(rawRecord);
                    if (record != null)
                        output.addElement(record);
                }
            }
            return output;
        } finally {
            if (rf != null)
                rf.close();
        }
    }

    public final synchronized int appendRecord(Record record, byte boolTrue, int recordIndex) throws IOException {
        try {
            FileConnection myFileConn = null;
            OutputStream ostream = null;
            DataOutputStream dataOutStream = null;
            try {
                myFileConn = AppUtils.openFileConnection(path, Connector.READ_WRITE);
                int fileSize = (int)myFileConn.fileSize();
                // A missing file is created with a byte 1 and an int -1 ahead of the first record,
                // so the offset returned for a new file is 5.
                if (!myFileConn.exists()) {
                    myFileConn.create();
                    fileSize = 0;

                    ostream = myFileConn.openOutputStream();
                    dataOutStream = new DataOutputStream(ostream);
                    dataOutStream.write(1);
                    dataOutStream.writeInt(-1);
                    fileSize = dataOutStream.size();
                } else {
                    // For an existing file the record goes after all current bytes, and the
                    // returned offset is the file's previous size.
                    ostream = myFileConn.openOutputStream(fileSize);
                    dataOutStream = new DataOutputStream(ostream);
                }

                this.writeRecord(dataOutStream, true, record.toBytes());

                return fileSize;
            } finally {
                AppUtils.closeOutput(dataOutStream);
                AppUtils.closeOutput(ostream);
                AppUtils.closeConnection(myFileConn);
            }
        } catch (Throwable undeclared) {
            // Any failure, checked or not, reaches the caller as the original exception.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Overwrites the file from dataOffset with a record count and every record, then truncates at
     * the end of what was written. Bytes before dataOffset are left as they are, and a missing
     * file is not created.
     */
    public final synchronized void rewriteAll(Vector records) {
        try {
            FileConnection myFileConn = null;
            OutputStream ostream = null;
            DataOutputStream dataOutStream = null;

            try {
                myFileConn = AppUtils.openFileConnection(path, Connector.READ_WRITE);
                if (!myFileConn.exists()) {
                    return;
                }

                ostream = myFileConn.openOutputStream(dataOffset);
                dataOutStream = new DataOutputStream(ostream);
                // A null list is written as a count of 0 with no records.
                dataOutStream.writeInt(records != null ? records.size() : 0);
                if (records != null && records.size() > 0) {
                    for (int i = 0; i < records.size(); i++) {
                        Record record = (Record) records.elementAt(i);
                        this.writeRecord(dataOutStream, true, record.toBytes());
                    }
                }
                dataOutStream.flush();
                // Truncation drops leftovers of a longer previous body. For example, with
                // dataOffset 10 and two 37-byte records, 4 + 74 = 78 bytes are written and the
                // file ends at 88.
                myFileConn.truncate(dataOffset + dataOutStream.size());
            } finally {
                AppUtils.closeOutput(dataOutStream);
                AppUtils.closeOutput(ostream);
                AppUtils.closeConnection(myFileConn);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Delegates to encodeRecord and marks the store non-empty; the return value is the number of
     * bytes written.
     */
    public final synchronized int writeRecord(DataOutputStream dataOutStream, boolean bool_true, byte[] data) throws IOException {
        int skippedBytes = this.encodeRecord(dataOutStream, true, data);
        hasRecords = true;
        return skippedBytes;
    }

    /**
     * A null payload is written as length 0 with no bytes, taking 5 bytes in total.
     */
    public static int encodeRecord(DataOutputStream dataOutStream, boolean bool_true, byte[] data) throws IOException {
        int skippedBytes = 0;
        dataOutStream.writeBoolean(bool_true);
        if (data == null) {
            dataOutStream.writeInt(0);
            skippedBytes += 5; /* boolean active + int length */
        } else {
            dataOutStream.writeInt(data.length);
            dataOutStream.write(data);
            skippedBytes += 5 /* boolean active + int length */ + data.length;
        }
        return skippedBytes;
    }

    /**
     * Writes a single 0 byte at startOffset, which must be a record's flag byte. This clears the
     * active flag without resizing the file and leaves hasRecords unchanged.
     */
    public final synchronized void markDeleted(boolean bool_true, int startOffset) {
        try {
            FileConnection myFileConn = null;
            OutputStream ostream = null;
            try {
                myFileConn = AppUtils.openFileConnection(path, Connector.READ_WRITE);
                if (!myFileConn.exists()) {
                    return;
                }

                ostream = (myFileConn).openOutputStream(startOffset);
                ostream.write(0);
                ostream.flush();
            } finally {
                AppUtils.closeOutput(ostream);
                AppUtils.closeConnection(myFileConn);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * bytes selects the compactFrom mode: true only flags the first matching record, and false
     * removes its bytes from the file.
     */
    public final synchronized void removeById(int id, boolean bytes) {
        if (!hasRecords) return;
        this.removeMatching(new Integer(id), bytes);
    }

    public final synchronized void removeByName(String name, boolean bytes) throws IOException {
        if (!hasRecords) return;
        this.removeMatching(name, bytes);
    }

    /**
     * Only the first record that matches key is handled, and the scan then stops.
     */
    private synchronized void removeMatching(Object key, boolean bytes) {
        if (key == null) return;
        RecordFile rf = null;
        try {
            rf = new RecordFile(path, dataOffset, Connector.READ_WRITE, true);
            if ((rf).isOpen()) {
                while (rf.hasNext()) {
                    byte[] rawRecord = rf.readRecord();
                    Record record = parseRecord(rawRecord);
                    if (record != null && matchesKey(key, record)) {
                        this.compactFrom(rf, bytes);
                        break;
                    }
                }
            }
        } finally {
            if (rf != null)
                rf.close();
        }
    }

    /**
     * An Integer key is compared with getId and a String key with getIdString; any other key type
     * matches nothing.
     */
    private static boolean matchesKey(Object key, Record record) {
        if (key instanceof Integer)
            return key.equals(new Integer(record.getId()));
        else if (key instanceof String)
            return key.equals(record.getIdString());

        return false;
    }

    private synchronized void compactFrom(RecordFile rf, boolean bool_true) {
        try {
            // Relies on rf having just read the matching record: lastRecordStart is where that
            // record begins, and readPos is where the next one begins.
            long lastRecordOffset = rf.lastRecordStart;
            long writeOffset = lastRecordOffset;
            long readOffset = rf.readPos;
            long fileSize = rf.connection.fileSize();

            if (bool_true) {
                /*
                 * just mark the record at writeOffset as deleted and return
                 */

                OutputStream ostream = null;
                try {

                    /* mark as deleted */
                    ostream = rf.connection.openOutputStream(writeOffset);
                    ostream.write(0);

                    ostream.flush();
                } finally {
                    AppUtils.closeOutput(ostream);
                }

                AppUtils.logEntry(-7843541148097819550L, new Object[] {writeOffset+""});
                return;
            }

            AppUtils.logEntry(-5629396204108749055L, new Object[] {
                readOffset+"", writeOffset+"", fileSize+""
            });

            /* shift left all the records after the record to be deleted */
            if (readOffset < fileSize) {
            	OutputStream ostream = null;
                try {
                    /* copy the remaining bytes down to the write offset in buffer-sized chunks */
                    ostream = rf.connection.openOutputStream(writeOffset);
                    // For example, with the record at 100, the next at 137 and a file size of 300,
                    // the 163 bytes from 137 are copied to 100 in one chunk and the file is then
                    // truncated to 263.
                    byte[] buf = new byte[Math.min(copyBufferSize,
                                                   (int)(fileSize - readOffset))];
                    while (readOffset < fileSize) {
                        // Chunks are at most copyBufferSize, so 3000 remaining bytes move as 1024,
                        // 1024 and 952.
                        int count = Math.min(buf.length, (int)(fileSize - readOffset));
                        rf.dataStream.readFully(buf, 0, count);
                        readOffset += count;
                        ostream.write(buf, 0, count);
                        writeOffset += count;
                        ostream.flush();
                    }
                } finally {
                    AppUtils.closeOutput(ostream);
                }
            }

            /*
             * close all streams and truncate the file at write pos
             */
            rf.closeStreams();
            rf.connection.truncate(writeOffset);

            // hasRecords becomes false only when truncation leaves nothing past dataOffset.
            hasRecords = writeOffset > dataOffset;
            AppUtils.logEntry(-2203071630850903404L, new Object[] {writeOffset+""});
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /* rethrows checked exceptions without declaring them */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave methods that do not declare it; the
        // RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
