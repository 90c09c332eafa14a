/*
 * Keeps one-time prekeys for an account and slot in three record files. New keys go to a .gen file
 * and keys waiting to be moved go to a .unsent file. The main file, which the base store is opened
 * on, serves lookups, removals and digests. commitGenerated folds .gen into .unsent and tops it
 * up, finishGeneration moves .unsent into the main file, and flushUnsent moves the main file's
 * records back into .unsent. Each file begins with the magic bytes, a version byte of 1 and a
 * four-byte record count. New key ids come from a counter kept in a .startid file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * Subclass of RecordStore bound to the main prekey file. The counters below describe the .unsent
 * and .gen files, which it reads and writes directly through RecordFile and FileConnection.
 */
final class PreKeyStore extends RecordStore {

    /**
     * Position of the four-byte record count in the headers written here, just past the magic
     * bytes and the one version byte. It is passed to RecordFile where other methods pass
     * this.dataOffset.
     */
    private static final int storeType = Config.fileMagicLength + 1;
    /**
     * Full header length: magic, version byte and the int count. Copies that skip a file's header
     * start at this offset.
     */
    private static final int headerSize = storeType + 4;
    private String accountName;
    private int slot;
    /**
     * Maps an Integer prekey id to the Integer byte offset of its record in the main file.
     * writeRecords refills it whenever it exists.
     */
    private Hashtable idIndex;
    /**
     * True once idIndex is known to cover every record. A lookup miss then means the key is
     * absent, and no search by id is made.
     */
    private boolean indexBuilt;
    /**
     * Time of the last compaction. Because it starts at construction, removePrekey compacts no
     * sooner than one interval after the store opens.
     */
    private long lastReap;
    private boolean generating;
    /**
     * Number of records in the .unsent file, as last read or written.
     */
    private int prekeyCount;
    private boolean dirty;
    /**
     * Number of records in the .gen file, as last read or written.
     */
    private int generatedCount;

    public PreKeyStore(String accountName, int slot) {
        // The base store is bound to the main file. The two reads that follow fill prekeyCount and
        // generatedCount from the side files, and each read discards a file that fails its
        // consistency check.
        super(mainFileName(accountName, slot), storeType);
        this.idIndex = null;
        this.indexBuilt = false;
        this.lastReap = System.currentTimeMillis();
        this.accountName = accountName;
        this.slot = slot;
        this.prepare();
        this.readPrekeyFile();
        this.readGeneratedFile();
    }

    public synchronized boolean hasPrekeys() {
        return this.prekeyCount > 0;
    }

    public synchronized int getPrekeyCount() {
        return this.prekeyCount;
    }

    /**
     * True only when the .gen file holds exactly 200 records.
     */
    public synchronized boolean isBatchComplete(final boolean b) {
        return this.generatedCount == 200;
    }

    public synchronized int getGeneratedCount() {
        return this.generatedCount;
    }

    /**
     * Loads prekeyCount from the .unsent file and checks it against a real count of the records.
     * The check sits in finally, so it also runs after a read error. In that case countRecords is
     * still 0, and any positive header count fails the match.
     */
    private void readPrekeyFile() {
        RecordFile recordFile = null;
        int countRecords = 0;
        try {
            recordFile = new RecordFile(unsentFileName(this.accountName, this.slot), PreKeyStore.storeType, 3, true);
            // The file's numRecords is used only when hasNext reports a record; otherwise the
            // count is 0.
            this.prekeyCount = recordFile.hasNext() ? recordFile.numRecords : 0;
            countRecords = recordFile.countRecords();
            AppUtils.logEntry(1401429007832678880L, new Object[] { new StringBuffer().append(this.prekeyCount).toString(), new StringBuffer().append((recordFile.connection == null) ? "null" : new Long(recordFile.connection.fileSize()).toString()).toString() });
        } catch (IOException ex) {
            AppUtils.logEntry(-2448483457299294714L, new Object[] { new StringBuffer().append(ex).toString(), new StringBuffer().append(recordFile).append((recordFile == null) ? "" : (" fc: " + recordFile.connection + " filesize: " + recordFile.fileSize)).toString(), new StringBuffer().append(this.prekeyCount).toString(), new StringBuffer().append(countRecords).toString() });
        } finally {
            try {
                // A count that does not match the records means the file is damaged
                if (recordFile != null && ((this.prekeyCount <= 0 || this.prekeyCount != countRecords) && recordFile.connection != null && recordFile.connection.fileSize() > 0L)) {
                    AppUtils.logEntry(-9218275199859105671L, new Object[] { new StringBuffer().append(this.prekeyCount).toString(), new StringBuffer().append(recordFile.connection.fileSize()).toString() });
                    // Example: the header says 120 but only 80 records are read, so the file is
                    // deleted and the store acts as if there are no unsent keys. A non-empty file
                    // whose header count is 0 is removed the same way.
                    this.prekeyCount = 0;
                    recordFile.closeStreams();
                    recordFile.connection.delete();
                }
            } catch (IOException ex2) {
                AppUtils.logEntry(6338277071575980695L, new Object[] { new StringBuffer().append(ex2).toString() });
            }
            if (recordFile != null) {
                recordFile.close();
            }
        }
    }

    /**
     * Runs the same check as readPrekeyFile, on the .gen file. Here the check is inside try, so an
     * IOException while reading leaves the file in place and generatedCount at whatever was read
     * before the error.
     */
    private void readGeneratedFile() {
        RecordFile recordFile = null;
        int countRecords = 0;
        try {
            recordFile = new RecordFile(genFileName(this.accountName, this.slot), PreKeyStore.storeType, 3, true);
            this.generatedCount = (recordFile.hasNext() ? recordFile.numRecords : 0);
            countRecords = recordFile.countRecords();
            if ((this.generatedCount <= 0 || this.generatedCount != countRecords) && recordFile.connection != null && recordFile.connection.fileSize() > 0L) {
                AppUtils.logEntry(-8295376962059425192L, new Object[] { new StringBuffer().append(this.generatedCount).toString(), new StringBuffer().append(recordFile.connection.fileSize()).toString() });
                this.generatedCount = 0;
                recordFile.closeStreams();
                recordFile.connection.delete();
            }
            AppUtils.logEntry(6923299509074480702L, new Object[] { new StringBuffer().append(this.generatedCount).toString(), new StringBuffer().append((recordFile.connection == null) ? "null" : new Long(recordFile.connection.fileSize()).toString()).toString() });
        } catch (IOException ex) {
            AppUtils.logEntry(-8719364145943054747L, new Object[] { new StringBuffer().append(ex).toString() });
        } finally {
            if (recordFile != null) {
                recordFile.close();
            }
        }
    }

    /**
     * Clears only the in-memory counters and flags; the files on disk are left as they are.
     */
    public synchronized void resetState() {
        this.hasRecords = false;
        this.prekeyCount = 0;
        this.generatedCount = 0;
        this.generating = false;
        this.dirty = false;
    }

    /**
     * Turns raw record bytes from the base store into a SessionRecord. A null array yields null.
     */
    public Record parseRecord(final byte[] array) {
        if (array == null) {
            return null;
        }
        final SessionRecord sessionRecord = new SessionRecord();
        sessionRecord.load(array);
        return sessionRecord;
    }

    private synchronized void prepare() {
    }

    /**
     * Looks up a key in the main file. An indexed id is read straight from its stored offset. An
     * unindexed id is searched with getRecordById only while the index is incomplete, and an id
     * missing from a complete index counts as absent. A miss, a record without a session, or an
     * IOException all end in InvalidPreKeyException.
     */
    public synchronized SerializedSession getPrekey(final int id) throws InvalidPreKeyException {
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            if (false) {
                throw (IOException) null;
            }
            SessionRecord sessionRecord = null;
            final Integer offset = (this.idIndex != null) ? (Integer) this.idIndex.get(new Integer(id)) : null;
            if (offset == null) {
                if (!this.indexBuilt) {
                    sessionRecord = (SessionRecord) this.getRecordById(id);
                }
            } else {
                sessionRecord = (SessionRecord) this.getRecordAt(id, offset.intValue());
            }
            AppUtils.logEntry(-2807004966177758139L, new Object[] { new StringBuffer().append((sessionRecord == null) ? id : sessionRecord.getId()).toString(), new StringBuffer().append(sessionRecord).toString(), new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
            if (sessionRecord != null && sessionRecord.session != null) {
                return sessionRecord.session;
            }
        } catch (IOException ex) {
            AppUtils.logEntry(-4482727632837203684L, new Object[] { new StringBuffer().append(id).toString(), new StringBuffer().append(ex).toString() });
        }
        throw new InvalidPreKeyException(new StringBuffer().append("No prekey found with id ").append(id).toString());
    }

    /**
     * Feeds the serialized public keys of the requested ids into the digest, in the caller's id
     * order, and returns how many were added. Each batch rewinds and scans the whole main file, so
     * the cost is the number of batches times the file length.
     */
    public synchronized int updateDigest(final Digest2 digest2, final int[] ids) {
        final long currentTimeMillis = System.currentTimeMillis();
        int total = 0;
        // The ids are looked up in batches of 40
        final int batchSize = 40;
        // Example: 100 ids give 100 / 40 = 2 full batches, and the remainder of 20 adds a third,
        // so the batches hold 40, 40 and 20 ids.
        final int batchCount = ids.length / batchSize + ((ids.length % batchSize > 0) ? 1 : 0);
        RecordFile recordFile = null;
        try {
            if (false) {
                throw (IOException) null;
            }
            recordFile = new RecordFile(mainFileName(this.accountName, this.slot), PreKeyStore.storeType);
            for (int i = 0; i < batchCount; ++i) {
                int found = 0;
                final int from = i * batchSize;
                final int to = (from + batchSize <= ids.length) ? (from + batchSize) : ids.length;
                final int count = to - from;
                // The first batch reads from the file's start; later batches rewind before
                // scanning again.
                if (i > 0) {
                    recordFile.reset();
                }
                final byte[][] publicKeys = new byte[count][];
                while (recordFile.hasNext()) {
                    final byte[] data = recordFile.readRecord();
                    final SessionRecord sessionRecord = new SessionRecord();
                    sessionRecord.load(data);
                    // A record that matches an id in the current batch goes into that id's slot,
                    // so the digest order follows the ids array, whatever the file order. The
                    // break means one record counts once even if an id repeats.
                    for (int j = from; j < to; ++j) {
                        if (sessionRecord.getId() == ids[j]) {
                            ++found;
                            if (sessionRecord.session != null) {
                                publicKeys[j - from] = sessionRecord.session.toSessionRecord().getPublicKey().serialize();
                            }
                            break;
                        }
                    }
                }
                // If the matches differ from the batch size, whether from missing ids or duplicate
                // records, the whole run stops. The return value then counts only complete
                // batches, and keys from earlier batches stay in the digest.
                if (found != count) {
                    AppUtils.logEntry(-8195435864631158260L, new Object[] { new StringBuffer().append(found).toString(), new StringBuffer().append(count).toString() });
                    break;
                }
                AppUtils.logEntry(6157821248113116362L, new Object[] { new StringBuffer().append(found).toString() });
                for (int k = 0; k < publicKeys.length; ++k) {
                    // Each key is hashed without its first byte.
                    digest2.update(publicKeys[k], 1, publicKeys[k].length - 1);
                }
                total += found;
            }
            AppUtils.logEntry(6552217084558428255L, new Object[] { new StringBuffer().append(total).toString(), new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
        } catch (IOException x) {
            AppUtils.logEntry(-3688026443254518947L, new Object[] { new StringBuffer().append(x).toString() });
        } finally {
            if (recordFile != null) {
                recordFile.close();
            }
        }
        // The result is 0 when the file cannot be opened.
        return total;
    }

    /**
     * Checks presence by attempting a full getPrekey, so it costs the same lookup and logs every
     * miss.
     */
    public synchronized boolean hasPrekey(final int id) {
        try {
            return this.getPrekey(id) != null;
        } catch (InvalidPreKeyException ex) {
            AppUtils.logEntry(-2707776397051916184L, new Object[] { new StringBuffer().append(id).toString(), new StringBuffer().append(ex).toString() });
            return false;
        }
    }

    /**
     * Deletes a key from the main file. An indexed id is marked deleted at its offset and dropped
     * from the index. An unindexed id is removed by id only while the index is incomplete. The
     * file may then be compacted.
     */
    public synchronized void removePrekey(final int id) {
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            if (false) {
                throw (IOException) null;
            }
            final Integer offset = (this.idIndex != null) ? (Integer) this.idIndex.get(new Integer(id)) : null;
            if (offset == null) {
                if (!this.indexBuilt) {
                    this.removeById(id, true);
                }
            } else {
                this.markDeleted(false, offset.intValue());
                if (this.idIndex != null) {
                    this.idIndex.remove(new Integer(id));
                }
            }
            AppUtils.logEntry(7632807211903920452L, new Object[] { new StringBuffer().append(id).toString(), new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
            final long currentTimeMillis2 = System.currentTimeMillis();
            // Compact the file at most once a day
            if (currentTimeMillis2 - this.lastReap >= 86400000L) {
                // Compaction is skipped while the controller is busy. lastReap is then left
                // unchanged, so the next removal tries again.
                if (!MainController.getInstance().isBusy()) {
                    this.rotateFile();
                    this.lastReap = currentTimeMillis2;
                }
            }
        } catch (IOException ex) {
            AppUtils.logEntry(282487743871841061L, new Object[] { new StringBuffer().append(id).toString(), new StringBuffer().append(ex.getMessage()).toString() });
        }
    }

    /**
     * Compacts the main file. Records that read back non-null are copied into a .reap file, the
     * current file is renamed aside as .old.<seconds>, the .reap file is renamed to the main name,
     * and every .old.* file in the slot directory is deleted. Returns the number of records kept,
     * or 0 when the file is empty or any step fails.
     */
    private synchronized int rotateFile() {
        final long currentTimeMillis = System.currentTimeMillis();
        RecordFile recordFile = null;
        FileConnection fileConnection = null;
        try {
            recordFile = new RecordFile(this.path, this.dataOffset, 3, true);
            // An empty store is left untouched.
            if (!recordFile.hasNext()) {
                return 0;
            }
            final String reapFileName = new StringBuffer().append(this.path).append(".reap").toString();
            fileConnection = AppUtils.openFileConnection(reapFileName, 3);
            // A leftover .reap file from an earlier run is emptied rather than appended to.
            if (!fileConnection.exists()) {
                fileConnection.create();
            } else {
                fileConnection.truncate(0L);
            }
            final int count = this.writeRecords(fileConnection, recordFile);
            // The streams on the old file are closed before it is renamed aside.
            recordFile.closeStreams();
            final String prekeysFileName = prekeysFileName(this.accountName);
            // The seconds timestamp keeps the set-aside name apart from the main name; all such
            // files are deleted after the swap.
            final String oldFileName = new StringBuffer().append(prekeysFileName).append(".old.").append(System.currentTimeMillis() / 1000L).toString();
            recordFile.connection.rename(oldFileName);
            recordFile.close();
            recordFile = null;
            AppUtils.logEntry(5623993232579869735L, new Object[] { new StringBuffer().append(oldFileName).toString() });
            fileConnection.rename(prekeysFileName);
            AppUtils.logEntry(5372959871089889824L, new Object[] { new StringBuffer().append(count).toString(), new StringBuffer().append(fileConnection.fileSize()).toString(), new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
            AppUtils.closeConnection(fileConnection);
            fileConnection = null;
            AppUtils.deleteMatchingFiles(Config.storageDir(this.slot), new StringBuffer().append(prekeysFileName).append(".old.*").toString());
            return count;
        } catch (IOException x) {
            AppUtils.logEntry(7196482605255097950L, new Object[] { new StringBuffer().append(x).toString() });
            return 0;
        } finally {
            if (recordFile != null) {
                recordFile.close();
            }
            AppUtils.closeConnection(fileConnection);
        }
    }

    /**
     * Writes a fresh header with count 0, then each non-null record from recordFile into
     * fileConnection. Up to copyBufferSize bytes are held in memory between writes. When idIndex
     * exists it is refilled with each record's offset in the new file and marked complete at the
     * end. indexBuilt stays false during the copy, so a failure leaves the index treated as
     * partial. Returns the number of records written.
     */
    private int writeRecords(final FileConnection fileConnection, final RecordFile recordFile) throws IOException {
        DataOutputStream dataOutputStream = null;
        ChunkBuffer chunkBuffer = null;
        OutputStream openOutputStream = null;
        try {
            openOutputStream = fileConnection.openOutputStream();
            chunkBuffer = new ChunkBuffer(copyBufferSize, copyBufferSize);
            dataOutputStream = new DataOutputStream(chunkBuffer);
            dataOutputStream.write(Config.fileMagic);
            dataOutputStream.writeByte(1);
            dataOutputStream.writeInt(0);
            if (this.idIndex != null) {
                this.idIndex.clear();
            }
            this.indexBuilt = false;
            // The header is already in the buffer, so the byte tally starts at its length.
            int buffered = PreKeyStore.headerSize;
            int count = 0;
            // offset is the record's position in the output file and does not change with buffer
            // flushes. Example: the first record sits at headerSize, and one of 100 bytes moves
            // the next to headerSize + recordHeaderSize + 100.
            int offset = buffered;
            while (recordFile.hasNext()) {
                final byte[] record = recordFile.readRecord();
                if (record != null) {
                    ++count;
                    final int size = recordHeaderSize + record.length;
                    // Sends the buffered bytes to the file before adding a record that would push
                    // the tally past copyBufferSize.
                    if (buffered + size > copyBufferSize) {
                        chunkBuffer.writeTo(openOutputStream);
                        openOutputStream.flush();
                        chunkBuffer.reset();
                        buffered = 0;
                    }
                    RecordStore.encodeRecord(dataOutputStream, true, record); // to another file: the flag is this file's
                    buffered += size;
                    final SessionRecord sessionRecord = (SessionRecord) this.parseRecord(record);
                    if (this.idIndex != null) {
                        this.idIndex.put(new Integer(sessionRecord.getId()), new Integer(offset));
                    }
                    offset += size;
                }
            }
            // Writes whatever is left after the last record.
            if (buffered > 0) {
                chunkBuffer.writeTo(openOutputStream);
                openOutputStream.flush();
            }
            AppUtils.closeOutput(dataOutputStream);
            dataOutputStream = null;
            AppUtils.closeOutput(chunkBuffer);
            chunkBuffer = null;
            AppUtils.closeOutput(openOutputStream);
            openOutputStream = null;
            // Only a full, successful copy marks the index complete.
            if (this.idIndex != null) {
                this.indexBuilt = true;
            }
            return count;
        } finally {
            AppUtils.closeOutput(dataOutputStream);
            AppUtils.closeOutput(chunkBuffer);
            AppUtils.closeOutput(openOutputStream);
        }
    }

    // Returns the first id of a range of count ids and stores the start of the following range
    private synchronized int nextStartId(int startId, final int count) {
        FileConnection fileConnection = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        final String startIdFileName = startIdFileName(this.accountName, this.slot);
        try {
            fileConnection = AppUtils.openFileConnection(startIdFileName, 3);
            // A file shorter than one int has no stored start. The caller's startId is kept, and a
            // -1 is replaced by a random start drawn from HashPrng.
            if (fileConnection.fileSize() < intSize) {
                if (!fileConnection.exists()) {
                    fileConnection.create();
                }
                if (startId == -1) {
                    startId = (new HashPrng().nextInt(Limits.MAX_VALUE - 1) + 1);
                }
            } else {
                // Once a value is stored, it overrides the caller's startId. Any bytes past the
                // first int are cut off.
                if (fileConnection.fileSize() > intSize) {
                    fileConnection.truncate(intSize);
                }
                dataInputStream = fileConnection.openDataInputStream();
                startId = dataInputStream.readInt();
                AppUtils.closeInput(dataInputStream);
                dataInputStream = null;
            }
            dataOutputStream = fileConnection.openDataOutputStream();
            // The stream writes from byte 0, replacing the stored value. The next start wraps
            // modulo Limits.MAX_VALUE - 1, plus 1. Example: start 10 and count 40 store (10 + 40)
            // % (Limits.MAX_VALUE - 1) + 1 = 51.
            dataOutputStream.writeInt((startId + count) % (Limits.MAX_VALUE - 1) + 1);
            return startId;
        } catch (IOException ex) {
            AppUtils.logEntry(816113350266734367L, new Object[] { new StringBuffer().append(ex).toString() });
            // -1 tells generatePrekeys that no range was reserved.
            return -1;
        } finally {
            AppUtils.closeInput(dataInputStream);
            AppUtils.closeOutput(dataOutputStream);
            AppUtils.closeConnection(fileConnection);
        }
    }

    /**
     * Brings the .unsent file up to count keys. Existing unsent keys are subtracted first, then a
     * waiting .gen batch is folded in, and only the shortfall is generated directly into .unsent.
     * Example: count 200, prekeyCount 0 and generatedCount 40 leave remaining at 160 after the
     * merge. generatePrekeys then returns the header's 40 plus the 160 it wrote, so prekeyCount
     * becomes 200.
     */
    public synchronized boolean commitGenerated(int n, int count) {
        final long currentTimeMillis = System.currentTimeMillis();
        int remaining = count;
        if (this.prekeyCount > 0) {
            AppUtils.logEntry(-7681060238824402324L, new Object[] { new StringBuffer().append(this.prekeyCount).toString() });
            remaining -= this.prekeyCount;
        }
        if (remaining <= 0) {
            return true;
        }
        if (this.generatedCount > 0) {
            final String genFileName = genFileName(this.accountName, this.slot);
            final String unsentFileName = unsentFileName(this.accountName, this.slot);
            FileConnection fileConnection = null;
            FileConnection openFileConnection = null;
            DataOutputStream dataOutputStream = null;
            try {
                fileConnection = AppUtils.openFileConnection(genFileName, 3);
                if (fileConnection.exists()) {
                    openFileConnection = AppUtils.openFileConnection(unsentFileName, 3);
                    // With no .unsent file, the .gen file becomes it by rename, header and count
                    // included.
                    if (!openFileConnection.exists()) {
                        fileConnection.rename(openFileConnection.getName());
                    } else {
                        // Append the generated records and rewrite the header count
                        AppUtils.copyFileRange(fileConnection, openFileConnection, -1, PreKeyStore.headerSize);
                        dataOutputStream = openFileConnection.openDataOutputStream();
                        dataOutputStream.write(Config.fileMagic);
                        dataOutputStream.writeByte(1);
                        // The new count adds both files; for example, 120 unsent plus 40 generated
                        // gives 160.
                        dataOutputStream.writeInt((this.prekeyCount > 0) ? (this.prekeyCount + this.generatedCount) : this.generatedCount);
                        AppUtils.closeOutput(dataOutputStream);
                        dataOutputStream = null;
                        AppUtils.closeConnection(openFileConnection);
                        openFileConnection = null;
                        fileConnection.delete();
                    }
                    AppUtils.logEntry(6271004343580304145L, new Object[] { new StringBuffer().append(this.generatedCount).toString(), new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
                    remaining -= this.generatedCount;
                    this.prekeyCount = ((this.prekeyCount > 0) ? (this.prekeyCount + this.generatedCount) : this.generatedCount);
                    this.generatedCount = 0;
                } else {
                    // A missing .gen file despite a positive generatedCount is only logged.
                    // remaining is not reduced, so the gap is generated below.
                    AppUtils.logEntry(-9089547977462091219L, new Object[] { new StringBuffer().append(this.generatedCount).toString(), new StringBuffer().append(genFileName).toString() });
                }
            } catch (IOException ex) {
                AppUtils.logEntry(-5600246635780102027L, new Object[] { new StringBuffer().append(ex).toString() });
            } finally {
                AppUtils.closeOutput(dataOutputStream);
                AppUtils.closeConnection(openFileConnection);
                AppUtils.closeConnection(fileConnection);
            }
        }
        if (remaining <= 0) {
            AppUtils.logEntry(-1041575061615755169L, new Object[] { new StringBuffer().append(this.prekeyCount).toString(), new StringBuffer().append(count).toString() });
            return true;
        }
        // prekeyCount is replaced by generatePrekeys' total, which already includes the records
        // counted in the existing .unsent header.
        this.prekeyCount = this.generatePrekeys(-1, remaining, unsentFileName(this.accountName, this.slot));
        return this.prekeyCount > 0;
    }

    /**
     * Generates one batch of 40 keys into the .gen file, after any records already there, and sets
     * generatedCount to the file's new total.
     */
    public synchronized boolean generateBatch(final int n, final int n2) {
        this.generatedCount = this.generatePrekeys(-1, 40, genFileName(this.accountName, this.slot));
        return this.generatedCount > 0;
    }

    /**
     * Reserves an id range through nextStartId and appends count new keys to fileName in batches
     * of 40. The file is created with a header when it holds no more than a header. Each batch is
     * built in memory and written at the current end of the file. The header is then rewritten
     * with the running total, so after an interruption the header matches the records on disk.
     * Returns the earlier header count plus the keys written, even after an IOException, or 0 if
     * no start id was obtained.
     */
    private synchronized int generatePrekeys(int startId, final int count, final String fileName) {
        final long currentTimeMillis = System.currentTimeMillis();
        FileConnection fileConnection = null;
        DataInputStream dataInputStream = null;
        OutputStream openOutputStream = null;
        ChunkBuffer chunkBuffer = null;
        DataOutputStream dataOutputStream = null;
        int existing = 0;
        int written = 0;
        try {
            startId = this.nextStartId(startId, count);
            if (startId <= 0) {
                LicenseStore.reportException(false, "E2E could not create prekeys - no startid", null);
                return 0;
            }
            fileConnection = AppUtils.openFileConnection(fileName, 3);
            fileConnection.fileSize();
            int writeOffset;
            // A file holding only a header, or nothing, is written from byte 0, and any earlier
            // count in it is ignored.
            if (fileConnection.fileSize() <= PreKeyStore.headerSize) {
                if (!fileConnection.exists()) {
                    fileConnection.create();
                }
                openOutputStream = fileConnection.openOutputStream();
                existing = 0;
                writeOffset = 0;
            } else {
                dataInputStream = fileConnection.openDataInputStream();
                // Reads the stored count by skipping the magic bytes and the version byte; a count
                // of zero or less is taken as no records.
                dataInputStream.skip(Config.fileMagicLength);
                dataInputStream.read();
                final int storedCount = dataInputStream.readInt();
                AppUtils.closeInput(dataInputStream);
                dataInputStream = null;
                existing = ((storedCount > 0) ? storedCount : 0);
                writeOffset = (int) fileConnection.fileSize();
                openOutputStream = fileConnection.openOutputStream(writeOffset);
            }
            // Keys are generated and written in batches of 40
            int batchCount = count / 40;
            // Example: count 100 gives 100 / 40 = 2 full batches and a last batch of 20, so 3
            // batches.
            final int lastBatchSize = count % 40;
            if (lastBatchSize > 0) {
                ++batchCount;
            }
            for (int j = 0; j < batchCount; ++j) {
                final int batchSize = ((lastBatchSize > 0 && j + 1 == batchCount) ? lastBatchSize : 40);
                // Ids continue from the reserved start, 40 per batch, so batch j starts at startId
                // + j * 40.
                final Vector preKeys = KeyFactory2.generatePreKeys(new HashPrng(), startId + j * 40, batchSize);
                chunkBuffer = new ChunkBuffer(4096, 4096);
                dataOutputStream = new DataOutputStream(chunkBuffer);
                // Only a new file gets a header from the batch buffer. It starts with count 0 and
                // is corrected once the batch is written.
                if (j == 0 && existing <= 0) {
                    dataOutputStream.write(Config.fileMagic);
                    dataOutputStream.writeByte(1);
                    dataOutputStream.writeInt(0);
                }
                int firstId = -1;
                int lastId = -1;
                for (int k = 0; k < preKeys.size(); ++k) {
                    final SerializedSession serializedSession = (SerializedSession)preKeys.elementAt(k);
                    if (k == 0) {
                        firstId = serializedSession.getVersion();
                    }
                    else if (k + 1 == preKeys.size()) {
                        lastId = serializedSession.getVersion();
                    }
                    final byte[] serialize = serializedSession.serialize();
                    RecordStore.encodeRecord(dataOutputStream, true, serialize);
                }
                dataOutputStream.flush();
                chunkBuffer.flush();
                // The first batch uses the stream opened above; later batches reopen it at the end
                // offset recorded after the previous write.
                if (openOutputStream == null) {
                    openOutputStream = fileConnection.openOutputStream(writeOffset);
                }
                chunkBuffer.writeTo(openOutputStream);
                openOutputStream.flush();
                AppUtils.closeOutput(openOutputStream);
                openOutputStream = null;
                AppUtils.closeOutput(dataOutputStream);
                dataOutputStream = null;
                AppUtils.closeOutput(chunkBuffer);
                chunkBuffer = null;
                AppUtils.logEntry(2326678918186759546L, new Object[] { new StringBuffer().append(batchSize).toString(), new StringBuffer().append(firstId).toString(), new StringBuffer().append(lastId).toString(), new StringBuffer().append(fileConnection.fileSize()).toString(), new StringBuffer().append(writeOffset).toString(), new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
                // The next batch is written where this one ended.
                writeOffset = (int) fileConnection.fileSize();
                written += batchSize;
                // openDataOutputStream writes from byte 0, replacing only the header with the
                // updated total.
                dataOutputStream = fileConnection.openDataOutputStream();
                dataOutputStream.write(Config.fileMagic);
                dataOutputStream.writeByte(1);
                dataOutputStream.writeInt(existing + written);
                AppUtils.closeOutput(dataOutputStream);
                dataOutputStream = null;
                // A request for 200 keys stops after 40000 ms and keeps the batches already
                // written; requests for other counts have no time limit.
                if (count == 200 && written < count && System.currentTimeMillis() - currentTimeMillis > 40000L) {
                    AppUtils.logEntry(-1007873917189043688L, new Object[] { new StringBuffer().append(written).toString(), "40000" });
                    break;
                }
            }
        }
        catch (IOException ex) {
            AppUtils.logEntry(-8856892533379203129L, new Object[] { new StringBuffer().append(ex).toString() });
        }
        finally {
            AppUtils.closeInput(dataInputStream);
            AppUtils.closeOutput(dataOutputStream);
            AppUtils.closeOutput(openOutputStream);
            AppUtils.closeOutput(chunkBuffer);
            AppUtils.closeConnection(fileConnection);
        }
        // The total is reported even after an exception, so callers see the keys that reached the
        // file.
        final int total = existing + written;
        AppUtils.logEntry(-1697934640820919177L, new Object[] { new StringBuffer().append(total).toString(), new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
        return total;
    }

    /**
     * Moves the .unsent keys into the main file. If the main file is missing or empty, .unsent is
     * renamed to take its place. Otherwise the .unsent records are appended after the main file's
     * header, and .unsent is deleted only when the copy reports a positive result. On either
     * success path, prekeyCount drops to 0 and hasRecords is set.
     */
    public synchronized void finishGeneration() {
        final long currentTimeMillis = System.currentTimeMillis();
        final String unsentFileName = unsentFileName(this.accountName, this.slot);
        final String mainFileName = mainFileName(this.accountName, this.slot);
        FileConnection fileConnection = null;
        FileConnection fileConnection2 = null;
        try {
            fileConnection = AppUtils.openFileConnection(mainFileName, 3);
            fileConnection2 = AppUtils.openFileConnection(unsentFileName, 3);
            // An empty main file is deleted first so the rename can take its name.
            if (!fileConnection.exists() || fileConnection.fileSize() <= 0L) {
                if (fileConnection.exists()) {
                    fileConnection.delete();
                }
                AppUtils.closeConnection(fileConnection);
                fileConnection = null;
                fileConnection2.rename(prekeysFileName(this.accountName));
                AppUtils.closeConnection(fileConnection2);
                fileConnection2 = null;
                this.prekeyCount = 0;
                this.hasRecords = true;
                AppUtils.logEntry(-5954041177858880578L, new Object[] { new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
                return;
            }
            final int copyFileRange = AppUtils.copyFileRange(fileConnection2, fileConnection, -1, PreKeyStore.headerSize);
            if (copyFileRange > 0) {
                this.prekeyCount = 0;
                fileConnection2.delete();
                AppUtils.logEntry(6912103664242620888L, new Object[] { new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
                this.hasRecords = true;
            }
            else {
                // A copy that reports 0 or less leaves the .unsent file and prekeyCount unchanged,
                // so the keys stay available.
                AppUtils.logEntry(-8684430778658314342L, new Object[] { new StringBuffer().append(copyFileRange).toString() });
            }
        }
        catch (IOException ex) {
            AppUtils.logEntry(2883184288642953042L, new Object[] { new StringBuffer().append(ex).toString() });
        }
        finally {
            AppUtils.closeConnection(fileConnection);
            AppUtils.closeConnection(fileConnection2);
        }
        this.prepare();
    }

    /**
     * Moves the main file's records back into .unsent. They are copied into a .unsent.tmp file
     * beside the main file, and the main file is deleted. Any existing .unsent records are
     * appended, the header count is set to the sum, and the temporary file takes the .unsent name.
     * Example: 30 main records and 50 unsent give a header of 80 and a prekeyCount of 80.
     */
    public synchronized void flushUnsent() {
        // hasRecords is cleared before any file work, even if the main file turns out empty or an
        // error stops the move.
        this.hasRecords = false;
        final long currentTimeMillis = System.currentTimeMillis();
        RecordFile recordFile = null;
        FileConnection fileConnection = null;
        DataOutputStream dataOutputStream = null;
        try {
            recordFile = new RecordFile(this.path, this.dataOffset, 3, true);
            int countRecords = 0;
            // With an empty main file, nothing is created and the existing .unsent file is left
            // alone.
            if (recordFile.hasNext()) {
                fileConnection = AppUtils.openFileConnection(new StringBuffer().append(this.path).append(".unsent.tmp").toString(), 3);
                if (!fileConnection.exists()) {
                    fileConnection.create();
                }
                else {
                    fileConnection.truncate(0L);
                }
                countRecords = this.writeRecords(fileConnection, recordFile);
                recordFile.connection.delete();
                recordFile.close();
                AppUtils.logEntry(-8070137051564430191L, new Object[] { new StringBuffer().append(countRecords).toString(), new StringBuffer().append(fileConnection.fileSize()).toString(), new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
            }
            recordFile = null;
            // The .unsent merge and rename happen only when the main file yielded records.
            if (countRecords > 0) {
                recordFile = new RecordFile(unsentFileName(this.accountName, this.slot), this.dataOffset, 3, true);
                if (recordFile.hasNext()) {
                    countRecords += recordFile.numRecords;
                    AppUtils.copyFileRange(recordFile.connection, fileConnection, -1, PreKeyStore.headerSize);
                    recordFile.connection.delete();
                    recordFile.close();
                }
                recordFile = null;
                // The header written by writeRecords held 0; it is replaced here with the combined
                // count.
                dataOutputStream = fileConnection.openDataOutputStream();
                dataOutputStream.write(Config.fileMagic);
                dataOutputStream.writeByte(1);
                dataOutputStream.writeInt(countRecords);
                AppUtils.closeOutput(dataOutputStream);
                dataOutputStream = null;
                fileConnection.rename(unsentFileBase(this.accountName));
                AppUtils.logEntry(-1134885541661755978L, new Object[] { new StringBuffer().append(countRecords).toString(), new StringBuffer().append(fileConnection.fileSize()).toString(), new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
                this.prekeyCount = countRecords;
            }
            else {
                AppUtils.logEntry(-8210817986859687801L, new Object[0]);
            }
        }
        catch (IOException ex) {
            AppUtils.logEntry(-3376311867881668963L, new Object[] { new StringBuffer().append(ex).toString() });
        }
        finally {
            if (recordFile != null) {
                recordFile.close();
            }
            AppUtils.closeOutput(dataOutputStream);
            AppUtils.closeConnection(fileConnection);
        }
    }

    /**
     * Counts the records in the store's own file at this.path, and returns 0 if that file cannot
     * be read.
     */
    public synchronized int countUnsent() {
        int countRecords = 0;
        RecordFile recordFile = null;
        try {
            if (false) {
                throw (IOException) null;
            }
            recordFile = new RecordFile(this.path, this.dataOffset);
            countRecords = recordFile.countRecords();
        }
        catch (IOException ex) {
            AppUtils.logEntry(-3959505481282646515L, new Object[] { new StringBuffer().append(ex).toString() });
        }
        finally {
            if (recordFile != null) {
                recordFile.close();
            }
        }
        return countRecords;
    }

    /**
     * Reads entries from the .unsent file, not from the main file.
     */
    public PreKeyList openIterator() {
        return new StoredEntryReader(unsentFileName(this.accountName, this.slot), PreKeyStore.storeType);
    }

    /**
     * Main file path: the slot directory followed by the ax_prekeys_ name for the account.
     */
    private static String mainFileName(final String s, final int n) {
        return joinPath(Config.storageDir(n), s);
    }

    private static String joinPath(final String s, final String str) {
        return new StringBuffer().append(s).append(prekeysFileName(str)).toString();
    }

    private static String prekeysFileName(final String str) {
        return new StringBuffer().append("ax_prekeys_").append(str).toString();
    }

    /**
     * Path of the .unsent file in the slot directory; unsentFileBase gives the bare name used for
     * renames.
     */
    private static String unsentFileName(final String s, final int n) {
        return new StringBuffer().append(Config.storageDir(n)).append(unsentFileBase(s)).toString();
    }

    private static String unsentFileBase(final String str) {
        return new StringBuffer().append("ax_prekeys_").append(str).append(".unsent").toString();
    }

    /**
     * Path of the .gen file in the slot directory, where batches wait before commitGenerated
     * merges them.
     */
    private static String genFileName(final String s, final int n) {
        return new StringBuffer().append(Config.storageDir(n)).append(genFileBase(s)).toString();
    }

    private static String genFileBase(final String str) {
        return new StringBuffer().append("ax_prekeys_").append(str).append(".gen").toString();
    }

    /**
     * Path of the file that holds the next prekey start id as a single int.
     */
    private static String startIdFileName(final String str, final int n) {
        return new StringBuffer().append(Config.storageDir(n)).append("ax_prekeys_").append(str).append(".startid").toString();
    }
}
