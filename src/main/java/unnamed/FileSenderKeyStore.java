/*
 * Persists per-group sender keys, one file per group. Each file holds a 34-byte init space, then a
 * record count and a slot count, then a table of 40-byte slots that map a sender address to its
 * record's file offset. After the table come padded records and an 8-byte end marker. storeKey
 * overwrites a record in place when its padded space is big enough; otherwise it appends a record
 * and a slot, or falls back to compact, which copies the live records into a temporary file and
 * swaps it in. invalidate clears a record's valid flag, loadKey reads a record back, and three
 * static LRU caches shared by all instances hold decoded keys and record offsets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileSenderKeyStore implements SenderKeyStore {

    /**
     * Four zero bytes written at the very start of each new file; their count, 4, fixes
     * headerLength and so every offset derived below.
     */
    private static byte[] emptyHeader = new byte[] {
                                                0, 0, 0, 0 };

    /**
     * Equals 4, so initFile writes its version byte at offset 4.
     */
    private static int headerLength = emptyHeader.length;

    /**
     * Offsets chain from here: 4, 5, 6, 26, then dataOffset at 34 and the slot table at 42.
     */
    private static final int countOffset = headerLength;

    private static final int flagOffset = countOffset + 1;

    private static final int indexOffset = flagOffset + 1;

    /**
     * Resolves to 26, which puts dataOffset at 34, the size initFile gives every fresh file.
     */
    private static final int versionOffset = indexOffset + 20;

    // end of the init space; the record count and slot count follow it
    private static final int dataOffset = versionOffset + 8;

    /**
     * At 38 sits the slot count int, and the slot table begins right after it at 42, so slot n
     * lives at 42 + 40n.
     */
    private static final int counterOffset = dataOffset + 4;

    // start of the slot table
    private static final int slotTableOffset = counterOffset + 4;

    /**
     * Bytes taken by the record count and slot count ints at dataOffset; dataOffset +
     * HEADER_LENGTH equals the slot table start, 42.
     */
    private static final int HEADER_LENGTH = 8;

    private static final int MAX_HEADER_LRU_SIZE = 8;

    private static final int MAX_KEY_LRU_SIZE = 1024;

    private static final int OFFSET_LRU_SIZE = 8;

    /**
     * Used as the base record length (half of it, 256, is where new record lengths start doubling)
     * and as the byte limit for each batch of buffered slots in compact.
     */
    private static final int MAX_CHUNK_SIZE = 512;

    /**
     * Fixed width of one slot: the UTF-encoded address plus a 4-byte record offset, zero padded,
     * so the address may take at most 34 encoded bytes.
     */
    private static final int SLOT_SIZE = 40;

    /**
     * These caches are static, so every instance shares them; entries are keyed by cacheKey's
     * group-and-sender string.
     */
    private static LruCache recordCache = new LruCache(MAX_HEADER_LRU_SIZE);

    /**
     * Maps cacheKey to a SizedSource wrapping the decoded SenderKeyData; loadKey also stores an
     * empty SenderKeyData here for a sender with no valid record.
     */
    private static LruCache keyCache = new LruCache(MAX_KEY_LRU_SIZE);

    /**
     * Maps cacheKey to an Integer file offset of the sender's record; a cached value lets callers
     * seek straight to it instead of scanning the slot table.
     */
    private static LruCache offsetCache = new LruCache(OFFSET_LRU_SIZE);

    /**
     * Per instance, unlike the caches; invalidate compares it with MAX_COMPACT_AGE and compact
     * resets it after a successful swap.
     */
    private long lastCompactTime = System.currentTimeMillis();

    /**
     * 1800000 ms is 30 minutes.
     */
    private static final long MAX_COMPACT_AGE = 1800000L;

    /**
     * Eight bytes written after the last record; storeKey checks the file's last 8 bytes against
     * it before appending, then writes the new record over it.
     */
    private static final byte[] endMarker = new byte[] { 'b', 'j', 's', 'm',
        20, 15, 'w', 'a' };

    /**
     * Chooses one of three paths: overwrite the existing record in place when its padded length
     * fits, append a new record plus slot when free slots remain, or rewrite the whole file
     * through compact. Both cache entries for the key are dropped up front and refilled only on
     * the in-place and append paths. IOExceptions are logged, not thrown.
     */
    public final synchronized void storeKey(SenderKeyName keyName,
                                            SenderKeyData senderKeyData) {
        long startTime = System.currentTimeMillis();
        FileConnection groupFile = null;
        InputStream fileInputStream = null;
        LimitedInputStream bufferInputStream = null;
        DataInputStream in = null;
        OutputStream fileOutputStream = null;
        DataOutputStream out = null;
        String groupJid = keyName.getGroupId();
        String senderAddr = keyName.getSender().getName();
        int numRecords = 0;
        // Default slot count, and the floor applied to the value read from the file.
        int numSlots = 50;
        byte[] senderKeyBytes = senderKeyData.serialize();
        int currentKeyLen = -1;
        int offset = -1;
        String cacheKey = cacheKey(keyName);
        // Read before the removals below; -1 means the offset is unknown and forces a slot table
        // scan.
        offset = cachedOffset(cacheKey);

        // Dropped now so that no path, including compact or the early return after failed reads,
        // leaves a cached key that no longer matches the file.
        keyCache.remove(cacheKey);
        offsetCache.remove(cacheKey);
        try {
            // All senders of one group share this file.
            String fileName = fileNameFor(groupJid, 0);

            // Create the file if necessary
            groupFile = AppUtils.openFileConnection(fileName,
                                                                     Connector.READ_WRITE);
            // A new file gets only the 34-byte init space; its counts and slot table are added
            // later by the branch that handles a file of exactly dataOffset bytes.
            if (!groupFile.exists()) {
                out = initFile(groupFile, dataOffset, true);
                AppUtils.closeOutput(out);
                out = null;
                AppUtils.logEntry(8753815279735717107L,
                                  new Object[] { keyName.getGroupId(),
                                                  "" + groupFile.fileSize() });
            }
            long currentFileSize = groupFile.fileSize();
            // A file shorter than the init space cannot hold the counts, so it is emptied and
            // reinitialised, discarding whatever it held.
            if (currentFileSize < dataOffset) {
                AppUtils.logEntry(-2730023755410329777L,
                                  new Object[] { "" + keyName,
                                                  "" + currentFileSize });
                groupFile.truncate(0);
                out = initFile(groupFile, dataOffset, false);
                AppUtils.closeOutput(out);
                out = null;
                currentFileSize = groupFile.fileSize();
            }
            if (currentFileSize >= dataOffset) {
                // Figure out where in the file to write the senderKey.
                if (currentFileSize > dataOffset) {
                    // Reading the counts is retried up to five times, sleeping 10, 20, 30 and 40
                    // ms between attempts; after the fifth failure the method returns without
                    // writing.
                    int retryCount = 0;
                    while (retryCount < 5) {
                        try {
                            fileInputStream = groupFile.openInputStream();
                            bufferInputStream = new LimitedInputStream(fileInputStream,
                                                               512);
                            in = new DataInputStream(bufferInputStream);
                            // Positions the stream at the record count; after the two ints are
                            // read it sits at the slot table, offset 42.
                            in.skip(dataOffset);
                            numRecords = in.readInt();
                            numSlots = in.readInt();
                            // A stored slot count below 50, including the 0 left by the padding
                            // step below, is raised to 50.
                            if (numSlots < 50) {
                                numSlots = 50;
                            }

                            // Without a cached offset the slot table is scanned; findRecordOffset
                            // leaves the stream at the record if it is found, else offset stays
                            // -1.
                            if (offset < 0) {
                                if (numRecords > 0) {
                                    offset = findRecordOffset(numRecords,
                                                              slotTableOffset,
                                                              in,
                                                              keyName);
                                }
                                break;
                            }
                            // With a cached offset, skips from 42 to the record: for a record at
                            // 2042 that is 2000 bytes.
                            in.skip(offset
                                    - (dataOffset + HEADER_LENGTH));
                            break;
                        } catch (IOException e) {
                            AppUtils.logEntry(-2938770065417309122L,
                                              new Object[] { "" + keyName,
                                                              "" + retryCount,
                                                              "" + e });
                            // Streams are closed before the next attempt reopens them; the last
                            // failure leaves them to the finally block.
                            if (retryCount < 4) {
                                AppUtils.sleepMs(10 * (retryCount + 1));
                                AppUtils.closeInput(in);
                                AppUtils.closeInput(bufferInputStream);
                                AppUtils.closeInput(fileInputStream);
                            }
                        }
                        retryCount++;
                    }
                    // Only five straight failures leave retryCount at 5, because a successful read
                    // breaks out before the increment.
                    if (retryCount >= 5) {
                        return;
                    }
                } else {
                    // A file of exactly 34 bytes gets 8 zero count bytes and 50 zeroed slots, 2008
                    // bytes in all, growing to 2042; both counts read as zero until the append
                    // path writes them.
                    fileOutputStream = groupFile.openOutputStream(dataOffset);
                    out = new DataOutputStream(fileOutputStream);
                    writePadding(out,
                                 HEADER_LENGTH + numSlots * SLOT_SIZE);
                    AppUtils.closeOutput(out);
                    out = null;
                    AppUtils.closeOutput(fileOutputStream);
                    fileOutputStream = null;
                    currentFileSize = groupFile.fileSize();
                    AppUtils.logEntry(-7730233380865025798L,
                                      new Object[] { ""
                                                      + groupFile.fileSize() });
                }
                String maskedAddress = AppUtils.maskJid(keyName.getGroupId());
                AppUtils.logEntry(-8513176587292775464L,
                                  new Object[] { ""
                                                  + maskedAddress,
                                                  ""
                                                          + AppUtils.maskJid(senderAddr),
                                                  "" + numRecords,
                                                  "" + numSlots,
                                                  "" + currentFileSize,
                                                  "" + offset });

                // A positive offset means an existing record, and the scan or skip above has
                // positioned in at it.
                if (offset > 0) {
                    // Read before the input is closed; a null result from a failed read falls back
                    // to a 256-byte length below.
                    StagedEntry senderRecord = readRecord(in);
                    AppUtils.closeInput(in);
                    in = null;
                    AppUtils.closeInput(bufferInputStream);
                    bufferInputStream = null;
                    AppUtils.closeInput(fileInputStream);
                    fileInputStream = null;

                    int newKeyLen = senderKeyBytes.length;
                    // counter is the record's stored padded length, the space it owns on disk.
                    int counter = senderRecord != null ? senderRecord.counter
                            : MAX_CHUNK_SIZE / 2;
                    // Example: a 20-character address and a 300-byte key need 2 + 20 + 1 + 4 + 4 +
                    // 300 = 331 bytes, which fits a 512-byte record but not a 256-byte one.
                    int minSpace = recordSize(senderAddr, newKeyLen);
                    if (minSpace <= counter) {
                        // just write it at the offset in place.
                        fileOutputStream = groupFile.openOutputStream(offset);
                        out = new DataOutputStream(fileOutputStream);
                        // Keeps the existing length and writes no end marker, so the bytes after
                        // the record stay untouched and the slot and counts need no change.
                        writeRecord(out,
                                    senderAddr,
                                    counter,
                                    senderKeyBytes,
                                    false);
                        keyCache.put(cacheKey,
                                     new SizedSource(this,
                                                     senderKeyData,
                                                     newKeyLen));
                        offsetCache.put(cacheKey, new Integer(offset));
                        AppUtils.logEntry(-5105536495361157681L,
                                          new Object[] { ""
                                                          + newKeyLen,
                                                          ""
                                                                  + offset,
                                                          ""
                                                                  + AppUtils.maskJid(senderAddr),
                                                          ""
                                                                  + groupFile.fileSize(),
                                                          ""
                                                                  + (System.currentTimeMillis() - startTime) });

                    } else {
                        AppUtils.logEntry(-7870040694526338983L,
                                          new Object[] { ""
                                                          + newKeyLen,
                                                          "" + counter,
                                                          ""
                                                                  + offset,
                                                          ""
                                                                  + AppUtils.maskJid(senderAddr) });
                        // Too small: compact copies every valid record, gives this one the new
                        // bytes with a length doubled until it fits, and passes the same record
                        // count. It returns null after closing the connection itself, so groupFile
                        // becomes null here.
                        groupFile = compact(groupFile,
                                            numRecords,
                                            numSlots,
                                            true,
                                            keyName,
                                            senderKeyBytes);
                    }
                } else if (offset < 0) {
                    // record was not found. A new one must be created.
                    AppUtils.closeInput(in);
                    in = null;
                    AppUtils.closeInput(bufferInputStream);
                    bufferInputStream = null;
                    AppUtils.closeInput(fileInputStream);
                    fileInputStream = null;

                    // Appending needs a free slot. Otherwise compact below is given numRecords +
                    // 1, which exceeds numSlots and so doubles the slot count, 50 to 100.
                    if (numRecords < numSlots) {
                        // With no records yet, the new record starts right after the slot table,
                        // at the current end of file.
                        int appendFilePos = (int) currentFileSize;
                        if (numRecords > 0) {
                            // With records present, the last 8 bytes must be the end marker; the
                            // new record is written over it and writeRecord appends a fresh
                            // marker.
                            appendFilePos = (int) (currentFileSize - endMarker.length);
                            in = groupFile.openDataInputStream();
                            in.skip(appendFilePos);
                            byte[] marker = new byte[endMarker.length];
                            in.readFully(marker);
                            AppUtils.closeInput(in);
                            in = null;
                            // A mismatched tail sends the store through compact instead, which
                            // rebuilds the file from the readable records plus this key, with
                            // numSlots still leaving room for the extra record.
                            if (AppUtils.bytesDiffer(marker,
                                                       endMarker)) {
                                AppUtils.logEntry(-7319527780800151375L,
                                                  new Object[] { ""
                                                                  + AppUtils.maskJid(senderAddr) });
                                groupFile = compact(groupFile,
                                                    numRecords + 1,
                                                    numSlots,
                                                    true,
                                                    keyName,
                                                    senderKeyBytes);
                                // compact has already handled the key, so nothing more is written
                                // here.
                                return;
                            }
                        }
                        fileOutputStream = groupFile.openOutputStream(appendFilePos);
                        out = new DataOutputStream(fileOutputStream);

                        currentKeyLen = recordSize(senderAddr,
                                                   senderKeyBytes.length);
                        // Record length starts at 256 and doubles until the record fits: a
                        // 331-byte need becomes 512, a 600-byte need becomes 1024.
                        int bestCounter = MAX_CHUNK_SIZE / 2;
                        while (currentKeyLen > bestCounter) {
                            bestCounter = bestCounter << 1;
                        }
                        int written = writeRecord(out,
                                                  senderAddr,
                                                  bestCounter,
                                                  senderKeyBytes,
                                                  true);
                        AppUtils.closeOutput(out);
                        out = null;
                        AppUtils.closeOutput(fileOutputStream);
                        fileOutputStream = null;

                        // A correct write returns bestCounter plus the 8 marker bytes; anything
                        // else, including -1, triggers the rollback below.
                        if (written != bestCounter + endMarker.length) {
                            // Rollback restores the marker that the partial record overwrote and
                            // truncates to the original size, leaving the file as it was before
                            // the append.
                            if (numRecords > 0) {
                                fileOutputStream = groupFile.openOutputStream(appendFilePos);
                                fileOutputStream.write(endMarker);
                                AppUtils.closeOutput(fileOutputStream);
                                fileOutputStream = null;
                            }
                            groupFile.truncate(currentFileSize);
                            AppUtils.logEntry(-6757009727795118586L,
                                              new Object[] { ""
                                                              + currentKeyLen,
                                                              ""
                                                                      + appendFilePos,
                                                              ""
                                                                      + AppUtils.maskJid(senderAddr),
                                                              ""
                                                                      + groupFile.fileSize(),
                                                              ""
                                                                      + (System.currentTimeMillis() - startTime) });
                        } else {
                            // there's an open slot in the index. Use it.
                            offset = slotOffset(numRecords);
                            // The slot at index numRecords, at 42 + 40 × numRecords, receives the
                            // address and the new record's offset; the record count is raised only
                            // after this write succeeds.
                            fileOutputStream = groupFile.openOutputStream(offset);
                            out = new DataOutputStream(fileOutputStream);
                            written = writeHeader(senderAddr,
                                                  appendFilePos,
                                                  out);

                            AppUtils.closeOutput(out);
                            out = null;
                            AppUtils.closeOutput(fileOutputStream);
                            fileOutputStream = null;

                            // A short slot write removes the appended record the same way,
                            // restoring the marker and the original length.
                            if (written != SLOT_SIZE) {
                                if (numRecords > 0) {
                                    fileOutputStream = groupFile.openOutputStream(appendFilePos);
                                    fileOutputStream.write(endMarker);
                                    AppUtils.closeOutput(fileOutputStream);
                                    fileOutputStream = null;
                                }
                                groupFile.truncate(currentFileSize);
                                AppUtils.logEntry(8993594733011028505L,
                                                  new Object[] { ""
                                                                  + appendFilePos,
                                                                  ""
                                                                          + AppUtils.maskJid(senderAddr),
                                                                  ""
                                                                          + groupFile.fileSize(),
                                                                  ""
                                                                          + (System.currentTimeMillis() - startTime) });

                            } else {
                                // Rewrites both counts; numSlots is written back too, so a zero
                                // left by the padding step becomes 50.
                                fileOutputStream = groupFile.openOutputStream(dataOffset);
                                out = new DataOutputStream(fileOutputStream);
                                out.writeInt(numRecords + 1);
                                out.writeInt(numSlots);

                                AppUtils.closeOutput(out);
                                out = null;
                                AppUtils.closeOutput(fileOutputStream);
                                fileOutputStream = null;
                                keyCache.put(cacheKey,
                                             new SizedSource(this,
                                                             senderKeyData,
                                                             currentKeyLen));
                                // offset now holds the slot's position, so the record's own
                                // position, appendFilePos, is what gets cached for loadKey and
                                // invalidate to seek to.
                                offsetCache.put(cacheKey,
                                                new Integer(appendFilePos));
                                AppUtils.logEntry(-5921437772232344299L,
                                                  new Object[] { ""
                                                                  + currentKeyLen,
                                                                  ""
                                                                          + appendFilePos,
                                                                  ""
                                                                          + numRecords,
                                                                  ""
                                                                          + offset,
                                                                  ""
                                                                          + AppUtils.maskJid(senderAddr),
                                                                  ""
                                                                          + (System.currentTimeMillis() - startTime) });
                            }
                        }
                    } else {
                        AppUtils.logEntry(912388104153912270L,
                                          new Object[] { ""
                                                          + (numSlots << 1),
                                                          "" + (numRecords + 1),
                                                          ""
                                                                  + AppUtils.maskJid(senderAddr) });
                        // No free slot: compact receives a count at least equal to numSlots and
                        // doubles the slots in the new file.
                        groupFile = compact(groupFile,
                                            numRecords + 1,
                                            numSlots,
                                            true,
                                            keyName,
                                            senderKeyBytes);
                    }
                }
            }

        } catch (IOException e) {
            AppUtils.logEntry(9190880322766413804L,
                              new Object[] { senderAddr, "" + e });
        } finally {
            // Closes whatever is still open on every path; the closes above set each variable to
            // null so nothing is closed twice.
            AppUtils.closeOutput(out);
            AppUtils.closeOutput(fileOutputStream);
            AppUtils.closeInput(in);
            AppUtils.closeInput(bufferInputStream);
            AppUtils.closeInput(fileInputStream);
            AppUtils.closeConnection(groupFile);
        }
    }

    /**
     * File offset of the given slot: slot 3 sits at 42 + 3 × 40 = 162.
     */
    private static int slotOffset(int slotIndex) {
        return slotTableOffset + slotIndex * SLOT_SIZE;
    }

    /**
     * Bytes a record needs before padding: UTF length prefix and address, valid flag, key length,
     * record length and key. It counts one byte per address character, which matches writeUTF only
     * for characters from 1 to 127.
     */
    private int recordSize(String senderAddr, int keyLen) {
        return 2 + senderAddr.length() + 1 + 4 + 4 + keyLen;
    }

    /**
     * Same arithmetic as slotOffset; compact calls it with the old slot count to find where the
     * old file's records begin, just past its slot table.
     */
    private int offsetForSlot(int currentSlotIndex) {

        return slotTableOffset + currentSlotIndex * SLOT_SIZE;
    }

    /**
     * Returns the cached record offset, or -1 when the key has none.
     */
    private static int cachedOffset(String cacheKey) {
        int offset;
        Integer offsetInteger = (Integer) offsetCache.get(cacheKey);
        if (offsetInteger != null) {
            offset = offsetInteger.intValue();
        } else {
            offset = -1;
        }
        return offset;
    }

    /**
     * Rewrites the group file into a temporary file, keeping only the valid
     * records (and the given key when replacing), then swaps the files.
     */
    private synchronized FileConnection compact(FileConnection groupFile,
                                                int numRecords,
                                                int numSlots,
                                                boolean newFlag,
                                                SenderKeyName keyName,
                                                byte[] senderKeyBytes) {
        // Garbage collection is requested here and again in the finally block, around the buffers
        // the rewrite allocates.
        Runtime.getRuntime().gc();
        // Drop the cached entries the filter matches.
        PrefixFilter filter = new PrefixFilter(this, keyName);
        offsetCache.removeMatching(filter);
        keyCache.removeMatching(filter);

        DataInputStream in = null;
        StagedEntry before = null;
        FileConnection updateFile = null;
        OutputStream out = null;
        DataOutputStream dataOut = null;
        ChunkBuffer recordsBuffer = null;
        DataOutputStream recordsOut = null;
        int recordsSize = 0;
        int entryIndex = 0;

        int slotCount = numSlots;
        // A record count at or above the slot count doubles the slots in the new file: 50 slots
        // and 50 records give 100.
        if (numRecords >= numSlots) {
            slotCount = numSlots << 1;
        }
        String myName = keyName.getSender().getName();
        String groupJid = keyName.getGroupId();
        String filename = fileNameFor(groupJid, 0);
        // The old file's own name is kept so the temporary file can take it over after the swap.
        String currentFilename = groupFile.getName();
        try {

            // The temporary file sits beside the group file with a .tmp suffix; one left from an
            // earlier run is truncated, not reused.
            updateFile = AppUtils.openFileConnection(filename + ".tmp",
                                                                      Connector.READ_WRITE);
            if (updateFile.exists()) {
                updateFile.truncate(0);
            } else {
                updateFile.create();

            }
            out = updateFile.openOutputStream();
            dataOut = new DataOutputStream(out);

            in = groupFile.openDataInputStream();
            // The first 34 bytes, holding the zero header, the version byte and the init space,
            // are copied unchanged.
            byte[] initBytes = new byte[dataOffset];
            in.readFully(initBytes);

            // write init space
            dataOut.write(initBytes);
            dataOut.flush();
            // write the record header
            dataOut.writeInt(0);
            // The record count was just written as 0 as a placeholder, patched with the copied
            // total at the end; this writes the new slot count.
            dataOut.writeInt(slotCount);

            int slotTableLength = slotCount * SLOT_SIZE;
            // The slot table is zero-filled first, and slot entries are later written over it in
            // batches from recordsBuffer.
            writePadding(dataOut, slotTableLength);

            // New records start right after the new slot table: with 100 slots, at 42 + 4000 =
            // 4042.
            int recordOffset = slotTableOffset + slotTableLength;
            int slotOffset = slotTableOffset;
            // Setup a second buffer just for the slot table
            recordsBuffer = new ChunkBuffer(MAX_CHUNK_SIZE, MAX_CHUNK_SIZE);
            // Slot entries build up in memory and are flushed to the table whenever one more would
            // push the batch past 512 bytes, which is every 12 slots.
            recordsOut = new DataOutputStream(recordsBuffer);

            // copy the valid keys
            boolean foundNewRecord = false;

            // Start of the old file's records, computed from the slot count passed in rather than
            // the new one.
            int startOffset = offsetForSlot(numSlots);
            long fileSize = groupFile.fileSize();
            // When the old file ends at or before this point there is nothing to copy, and neither
            // the rename nor the cache update happens.
            if (fileSize > startOffset) {
                int newRecordOffset = -1;
                // in sits at 34 after the init bytes, so this skip lands on the first old record.
                in.skip(startOffset - dataOffset);
                before = readRecord(in);
                while (before != null) {
                    byte[] copyBytes;
                    // if it is the record we are targeting with new bytes
                    if (before.keyName.equals(myName)) {
                        // Matching is by address alone, since each group has its own file.
                        copyBytes = senderKeyBytes;
                        foundNewRecord = true;
                    } else {
                        copyBytes = before.payload;
                    }

                    // A record is kept when it is flagged valid (readRecord's isLast) or, on a
                    // store, when it is the target, so invalidated records are dropped and their
                    // space reclaimed.
                    if ((newFlag && before.keyName.equals(myName))
                            || before.isLast) {
                        // The old padded length is kept unless the payload outgrows it, and is
                        // then doubled: 256 with a 331-byte need becomes 512.
                        int recordLen = before.counter;
                        int keyLen = recordSize(before.keyName, copyBytes.length);
                        while (keyLen > recordLen) {
                            // have to increase space
                            recordLen = recordLen << 1;
                        }
                        int written = writeRecord(dataOut,
                                                  before.keyName,
                                                  recordLen,
                                                  copyBytes,
                                                  false);
                        // On a failed record write, output reopens at the unchanged recordOffset,
                        // so the next record overwrites the partial one and no slot is added.
                        if (written != recordLen) {
                            AppUtils.logEntry(1941425029548859357L,
                                              new Object[] { "" + myName });
                            AppUtils.closeOutput(dataOut);
                            dataOut = null;
                            AppUtils.closeOutput(out);
                            out = null;
                            out = updateFile.openOutputStream(recordOffset);
                            dataOut = new DataOutputStream(out);
                        } else {
                            // Slot entries go to the buffer and point at recordOffset in the new
                            // file.
                            written = writeHeader(before.keyName,
                                                  recordOffset,
                                                  recordsOut);

                            // A failed slot write flushes the slots gathered so far, starts a
                            // fresh buffer and resumes record output at the unchanged
                            // recordOffset, so the failed record is overwritten.
                            if (written != SLOT_SIZE) {
                                AppUtils.logEntry(-5342306510663486498L,
                                                  new Object[] { "" + myName });
                                AppUtils.closeOutput(dataOut);
                                dataOut = null;
                                AppUtils.closeOutput(out);
                                out = null;
                                out = updateFile.openOutputStream(slotOffset);
                                recordsBuffer.flush();
                                // Only the first recordsSize buffered bytes are written, which
                                // leaves out the partial entry.
                                recordsBuffer.writePrefix(out, recordsSize);
                                out.flush();
                                AppUtils.closeOutput(out);
                                out = null;
                                slotOffset += recordsSize;
                                AppUtils.closeOutput(recordsOut);
                                recordsOut = null;
                                out = updateFile.openOutputStream(recordOffset);
                                dataOut = new DataOutputStream(out);
                                recordsBuffer.reset();
                                recordsOut = new DataOutputStream(recordsBuffer);
                                recordsSize = 0;
                            } else {
                                // entryIndex counts copied records and becomes the new record
                                // count.
                                entryIndex++;
                                AppUtils.logEntry(4058196319596324692L,
                                                  new Object[] { ""
                                                                  + entryIndex,
                                                                  ""
                                                                          + before.keyName,
                                                                  ""
                                                                          + recordOffset,
                                                                  ""
                                                                          + copyBytes.length,
                                                                  ""
                                                                          + recordLen,
                                                                  ""
                                                                          + updateFile.fileSize(),
                                                                  ""
                                                                          + Runtime.getRuntime().freeMemory() });
                                // Remembers where the target landed, for the cache update after
                                // the swap.
                                if (before.keyName.equals(myName)) {
                                    newRecordOffset = recordOffset;
                                }
                                recordsSize += SLOT_SIZE;
                                recordOffset += recordLen;
                            }
                        }
                    }

                    if (in != null) {
                        before = readRecord(in);
                    } else {
                        before = null;
                    }
                    // End of input closes the old file's stream; in stays null from then on.
                    if (before == null) {
                        AppUtils.closeInput(in);
                        in = null;
                    }
                    // When a store's sender had no record, a synthetic valid entry with a 256
                    // length is queued here, so the next loop pass appends it like any other
                    // record.
                    if (before == null && !foundNewRecord && newFlag
                            && senderKeyBytes != null) {
                        before = new StagedEntry(this);
                        before.keyName = myName;
                        before.version = senderKeyBytes.length;
                        before.counter = MAX_CHUNK_SIZE / 2;
                        before.isLast = true;
                        before.payload = senderKeyBytes;
                    }

                    // Slots are flushed at the end or when one more would exceed 512 bytes, so a
                    // mid-copy flush always carries 480 bytes.
                    if (before == null
                            || (recordsSize + SLOT_SIZE) > MAX_CHUNK_SIZE) {
                        // if this is the last one, write the end marker.
                        // flush the buffered slots to the slot table.
                        if (before == null) {
                            // The end marker follows the last copied record, which is where
                            // storeKey later looks for it.
                            dataOut.write(endMarker);
                        }

                        AppUtils.closeOutput(dataOut);
                        dataOut = null;
                        AppUtils.closeOutput(out);
                        out = null;
                        // Each batch goes to slotOffset, right after the previous batch, so slots
                        // stay in copy order.
                        out = updateFile.openOutputStream(slotOffset);
                        recordsBuffer.flush();
                        recordsBuffer.writePrefix(out, recordsSize);
                        out.flush();
                        AppUtils.closeOutput(out);
                        out = null;
                        AppUtils.logEntry(1784738967076923855L,
                                          new Object[] { ""
                                                          + recordsSize,
                                                          ""
                                                                  + slotOffset });
                        // Advances past the batch just written, so the next batch lands directly
                        // after it.
                        slotOffset += recordsSize;
                        recordsBuffer.reset();
                        recordsSize = 0;
                        // After the last batch the stream reopens at dataOffset so the count can
                        // be written; otherwise it reopens at recordOffset to go on copying.
                        out = updateFile.openOutputStream(before == null ? dataOffset
                                : recordOffset);
                        dataOut = new DataOutputStream(out);
                    }
                }
                // Overwrites the 0 placeholder with the copied total; the slot count written
                // earlier stays as it is.
                dataOut.writeInt(entryIndex);
                AppUtils.closeOutput(dataOut);
                dataOut = null;
                AppUtils.closeOutput(out);
                out = null;
                AppUtils.closeOutput(recordsOut);
                recordsOut = null;
                AppUtils.closeOutput(recordsBuffer);
                recordsBuffer = null;
                AppUtils.closeInput(in);
                in = null;
                // rename the old file
                String oldExt = ".old";
                // A stale .old file makes this rename fail; it is then deleted and the rename
                // retried once, and a second failure ends the compaction through the outer catch.
                try {
                    groupFile.rename(currentFilename + oldExt);
                } catch (IOException e) {
                    AppUtils.logEntry(4253829089923447037L,
                                      new Object[] { currentFilename + oldExt });
                    AppUtils.deleteFile(filename + oldExt);
                    groupFile.rename(currentFilename + oldExt);
                }
                AppUtils.closeConnection(groupFile);
                groupFile = null;
                // rename the temp file
                AppUtils.logEntry(7415556527878156492L,
                                  new Object[] { ""
                                                  + entryIndex });
                // The rewritten file takes over the original name, after which the old copy is
                // deleted below.
                updateFile.rename(currentFilename);
                AppUtils.closeConnection(updateFile);
                updateFile = null;
                // delete old file
                AppUtils.logEntry(-6450152986808988336L,
                                  new Object[] { "" + currentFilename });
                AppUtils.deleteFile(filename + oldExt);

                String cacheKey = cacheKey(keyName);

                // if this was a store op, store the new key in the cache
                if (newFlag && newRecordOffset > startOffset) {
                    // Only a store caches the result, and a target that was never copied leaves
                    // newRecordOffset at -1, so nothing is cached.
                    offsetCache.put(cacheKey,
                                    new Integer(newRecordOffset));
                    keyCache.put(cacheKey,
                                 new SizedSource(this,
                                                 new SenderKeyData(senderKeyBytes),
                                                 senderKeyBytes.length));
                }
                // Restarts the 30-minute clock that invalidate checks; failures before this point
                // leave it unchanged.
                lastCompactTime = System.currentTimeMillis();
                AppUtils.logEntry(-4995915882195703341L,
                                  new Object[] { ""
                                                  + entryIndex });
            }
        } catch (IOException e) {
            AppUtils.logEntry(-8199478965170895044L,
                              new Object[] { "" + e });
            // This path and the normal one both return null; groupFile is closed here, so a caller
            // must reopen the file to use it again.
            return null;
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeConnection(groupFile);
            AppUtils.closeOutput(dataOut);
            AppUtils.closeOutput(out);
            AppUtils.closeOutput(recordsOut);
            AppUtils.closeOutput(recordsBuffer);
            AppUtils.closeConnection(updateFile);
            Runtime.getRuntime().gc();
        }
        return null;
    }

    /**
     * Writes one record padded to recordLen, optionally followed by the end
     * marker, and returns recordLen (plus the marker length) or -1 on error.
     */
    private int writeRecord(DataOutputStream out,
                            String senderAddr,
                            int recordLen,
                            byte[] keyBytes,
                            boolean writeEndMarker) {
        // Record layout: UTF address, valid flag true, key length, padded record length, key
        // bytes, zero padding, then an optional end marker.
        try {
            int keyLen = keyBytes.length;
            int written = 0;
            out.writeUTF(senderAddr);
            written += (2 + senderAddr.length());
            out.writeBoolean(true);
            written += 1;
            out.writeInt(keyLen);
            written += 4;
            out.writeInt(recordLen);
            written += 4;
            out.write(keyBytes);
            written += keyLen;
            // Negative when the record exceeds recordLen, and adding it anyway makes the returned
            // count equal recordLen, so callers size recordLen with recordSize first.
            int padAmount = recordLen - written;
            if (padAmount > 0) {
                writePadding(out, padAmount);
            }
            written += padAmount;
            // Only storeKey's append path asks for the marker; compact writes it separately after
            // the last record.
            if (writeEndMarker) {
                out.write(endMarker);
                written += endMarker.length;
            }
            out.flush();
            return written;
        } catch (IOException e) {
            AppUtils.logEntry(4068346001371172467L,
                              new Object[] { "" + senderAddr,
                                              "" + e });
            // -1 never equals an expected length, so every caller treats it as a failed write.
            return -1;
        }
    }

    /**
     * Writes byteAmount zero bytes in chunks of at most 256 from one zeroed buffer; zero or
     * negative amounts write nothing.
     */
    private static void writePadding(DataOutputStream out, int byteAmount)
                                                                          throws IOException {
        if (byteAmount <= 0) {
            return;
        }
        int bufSize = 256;
        int remaining = byteAmount;
        byte[] padBytes = new byte[256];
        while (remaining > 0) {
            int count = remaining < bufSize ? remaining : bufSize;
            out.write(padBytes, 0, count);
            remaining -= count;
        }
    }

    /**
     * Reads one record from the current position and skips its padding, leaving the stream at the
     * next record. Returns null when the stream ends or a read fails, which is how compact detects
     * the last record.
     */
    private StagedEntry readRecord(DataInputStream in) {
        try {
            StagedEntry before = new StagedEntry(this);
            before.keyName = in.readUTF();
            // The field named isLast holds the valid flag: writeRecord stores true and invalidate
            // overwrites it with false.
            before.isLast = in.readBoolean();
            // version holds the stored key length, and counter the padded record length.
            before.version = in.readInt();
            before.counter = in.readInt();
            // Header bytes consumed so far: the 2-byte UTF length, the address, the flag, then two
            // 4-byte ints.
            int bytesRead = 2 + before.keyName.length() + 1 + 8;
            // A payload is read when the record is valid and its key is at most 512 bytes or fits
            // inside the record. Example: address "abc", a 100-byte key and length 256 give 14 +
            // 100 = 114 bytes read and 142 skipped.
            if (before.isLast && (before.version <= 512 || before.version <= before.counter - bytesRead)) {
                before.payload = new byte[before.version];
                in.readFully(before.payload);
                bytesRead += before.version;
                in.skip(before.counter - bytesRead);
                return before;
            }
            new StringBuffer("E2E_G readOneSenderKey skipped over key that is ")
                    .append(before.isLast ? "" : "not ")
                    .append("valid with length: ")
                    .append(before.version);
            AppUtils.doNothing();
            // Invalid or oversized records come back with the flag cleared and no payload read, so
            // callers skip them and keep scanning.
            before.isLast = false;
            in.skip(before.counter - bytesRead);
            return before;
        } catch (EOFException e) {
            AppUtils.logEntry(-7683829841984274954L,
                              new Object[] {});
        } catch (IOException e) {
            AppUtils.logEntry(2631225479441106626L,
                              new Object[] { "" + e });
        }
        return null;
    }

    /**
     * Writes one slot table entry padded to SLOT_SIZE.
     */
    private int writeHeader(String senderAddr,
                            int currentKeyLen,
                            DataOutputStream out) {
        // Slot layout: UTF address, then the record's file offset as passed in currentKeyLen, zero
        // padded to 40 bytes.
        try {
            int written = 0;
            out.writeUTF(senderAddr);
            written += (2 + senderAddr.length());
            out.writeInt(currentKeyLen);
            written += 4;

            // With a 20-character address, 26 bytes are used and 14 padded.
            int padAmount = SLOT_SIZE - written;
            out.write(new byte[padAmount]);
            written += padAmount;
            out.flush();
            return written;
        } catch (IOException e) {
            AppUtils.logEntry(-1373082437283252705L,
                              new Object[] { "" + senderAddr,
                                              "" + e });
            return -1;
        }
    }

    /**
     * Marks the records of the given sender addresses as invalid by clearing their flag byte,
     * leaving the bytes in place for a later compact to drop. Each address loses its cached key
     * and offset even when no record is found.
     */
    public final synchronized void invalidate(String groupJid, Vector devicePnIds) {
        long startTime = System.currentTimeMillis();
        FileConnection groupFile = null;
        InputStream fileInputStream = null;
        LimitedInputStream bufferInputStream = null;
        DataInputStream in = null;
        OutputStream fileOutputStream = null;
        DataOutputStream out = null;
        SenderKeyName currentKeyName = null;
        int offset = -1;
        try {
            int numRecords = 0;
            String fileName = fileNameFor(groupJid, 0);
            groupFile = AppUtils.openFileConnection(fileName,
                                                                     Connector.READ_WRITE);
            for (int n = 0; n < devicePnIds.size(); n++) {
                String senderAddr = (String) devicePnIds.elementAt(n);
                currentKeyName = new SenderKeyName(groupJid,
                                                   Config.toProtocolAddress(senderAddr));
                String cacheKey = cacheKey(currentKeyName);
                keyCache.remove(cacheKey);
                // The cached offset is read before it is removed, and is used to seek directly.
                offset = cachedOffset(cacheKey);
                offsetCache.remove(cacheKey);
                // A missing or too-short file has nothing to mark, so the loop moves on once the
                // caches are cleared.
                if (!groupFile.exists()
                        || groupFile.fileSize() < dataOffset) {
                    continue;
                }

                // An offset below 34 can only be the -1 unknown value, so the slot table is
                // scanned from 42.
                if (offset < dataOffset) {
                    fileInputStream = groupFile.openInputStream();
                    bufferInputStream = new LimitedInputStream(fileInputStream,
                                                       1024);
                    in = new DataInputStream(bufferInputStream);
                    in.skip(dataOffset);
                    numRecords = in.readInt();
                    in.readInt();
                    offset = findRecordOffset(numRecords,
                                              dataOffset + 8,
                                              in,
                                              currentKeyName);
                } else {
                    in = groupFile.openDataInputStream();
                    in.skip(offset);
                }
                // A record that was not found leaves offset at -1, which is skipped here.
                if (offset <= dataOffset) {
                    continue;
                }

                // Reading this way since the address is the first element
                String found = in.readUTF();
                AppUtils.closeInput(in);
                in = null;
                AppUtils.closeInput(bufferInputStream);
                bufferInputStream = null;
                AppUtils.closeInput(fileInputStream);
                fileInputStream = null;
                // The address at the offset must match the requested one before anything is
                // written; a mismatch only logs.
                if (found.equals(senderAddr)) {
                    // move to the flag after the address and mark the key
                    // as invalid.
                    offset = offset + (2 + senderAddr.length());
                    // offset now points at the flag byte just past the UTF address: a 20-character
                    // address at 2042 puts it at 2064.
                    fileOutputStream = groupFile.openOutputStream(offset);
                    out = new DataOutputStream(fileOutputStream);
                    // false marks the record invalid, so readRecord, loadKey and compact ignore
                    // its payload from now on.
                    out.writeBoolean(false);
                    out.flush();
                    fileOutputStream.flush();
                    AppUtils.closeOutput(out);
                    out = null;
                    AppUtils.closeOutput(fileOutputStream);
                    fileOutputStream = null;
                    AppUtils.logEntry(-507138459846399484L,
                                      new Object[] { ""
                                                      + senderAddr,
                                                      ""
                                                              + (System.currentTimeMillis() - startTime) });
                    long now = System.currentTimeMillis();
                    // Compaction follows only when at least 30 minutes have passed since
                    // lastCompactTime; until then invalidated records stay in the file.
                    if (now - lastCompactTime >= MAX_COMPACT_AGE) {
                        int numSlots = 50;
                        in = groupFile.openDataInputStream();
                        in.skip(dataOffset);
                        numRecords = in.readInt();
                        int fileSlots = in.readInt();
                        AppUtils.closeInput(in);
                        in = null;
                        if (fileSlots > numSlots) {
                            numSlots = fileSlots;
                        }
                        // The slot count is the larger of 50 and the stored value, doubled while
                        // numRecords - 1 exceeds it: 120 records with 50 slots gives 100, then
                        // 200.
                        while ((numRecords - 1) > numSlots) {
                            numSlots <<= 1;
                        }
                        AppUtils.logEntry(-8368684285480575815L,
                                          new Object[] { "" + groupJid });
                        // compact is told one record fewer and given no key bytes, so it copies
                        // only records still flagged valid.
                        compact(groupFile,
                                numRecords - 1,
                                numSlots,
                                false,
                                currentKeyName,
                                null);
                        // compact closes the connection it is given, so the file is reopened for
                        // the next address in the list.
                        groupFile = AppUtils.openFileConnection(fileName,
                                                                                 Connector.READ_WRITE);
                    }
                } else {
                    AppUtils.logEntry(5399103647559384319L,
                                      new Object[] { "" + found,
                                                      "" + offset,
                                                      "" + senderAddr });
                }
            }
        } catch (IOException e) {
            AppUtils.logEntry(-372403437471017550L,
                              new Object[] { "" + groupJid,
                                              "" + devicePnIds,
                                              "" + e });
        } finally {
            AppUtils.closeOutput(out);
            AppUtils.closeOutput(fileOutputStream);
            AppUtils.closeInput(in);
            AppUtils.closeInput(bufferInputStream);
            AppUtils.closeInput(fileInputStream);
            AppUtils.closeConnection(groupFile);
        }
    }

    /**
     * Returns the sender's key from keyCache if present, else by reading its record from the file.
     * When no valid record is found, or reading or decoding fails, an empty SenderKeyData is
     * returned and cached, so later loads get that empty key until storeKey or invalidate drops
     * the entry.
     */
    public final synchronized SenderKeyData loadKey(SenderKeyName keyName) {
        SenderKeyData sessionRecord;
        String cacheKey = cacheKey(keyName);
        SizedSource sizedSource = (SizedSource) keyCache.get(cacheKey);
        if (sizedSource != null) {
            AppUtils.logEntry(7722528924594240300L,
                              new Object[] { ""
                                              + AppUtils.maskJid(keyName.getSender().getName()),
                                              ""
                                                      + AppUtils.maskJid(keyName.getGroupId()) });
            return sizedSource.source;
        }
        String senderAddr = keyName.getSender().getName();
        int offset = cachedOffset(cacheKey);
        long startTime = System.currentTimeMillis();
        FileConnection groupFile = null;
        InputStream fileInputStream = null;
        LimitedInputStream bufferInputStream = null;
        DataInputStream in = null;
        StagedEntry entry = null;
        try {
            String fileName = fileNameFor(keyName.getGroupId(), 0);
            // Opened read-only, since this method never writes.
            groupFile = AppUtils.openFileConnection(fileName,
                                                                     Connector.READ);
            if (groupFile.exists() && groupFile.fileSize() >= dataOffset) {
                AppUtils.logEntry(-863023868655892219L,
                                  new Object[] { ""
                                                  + keyName.getGroupId(),
                                                  ""
                                                          + senderAddr,
                                                  ""
                                                          + groupFile.fileSize() });

                fileInputStream = groupFile.openInputStream();
                bufferInputStream = new LimitedInputStream(fileInputStream,
                                                   1024);
                in = new DataInputStream(bufferInputStream);
                // Without a cached offset, the three-argument findRecordOffset reads both counts
                // and scans the slots, leaving the stream at the record.
                if (offset < 0) {
                    in.skip(dataOffset);

                    offset = findRecordOffset(keyName, in, dataOffset);
                } else {
                    in.skip(offset);
                }
                AppUtils.logEntry(1407075404366904154L,
                                  new Object[] { ""
                                                  + offset });
                // Offsets at or below 34 mean no record was found.
                if (offset > dataOffset) {
                    entry = readRecord(in);
                    // Only a valid record yields a key; an invalidated one falls through to the
                    // empty result.
                    if (entry != null && entry.isLast) {
                        AppUtils.logEntry(5460541063526813415L,
                                          new Object[] { ""
                                                          + senderAddr,
                                                          ""
                                                                  + offset,
                                                          ""
                                                                  + (entry.payload != null ? entry.payload.length
                                                                                           : -1),
                                                          ""
                                                                  + (System.currentTimeMillis() - startTime) });
                        // Decoding may throw CodecException, which also ends in the empty result.
                        sessionRecord = new SenderKeyData(entry.payload);
                        offsetCache.put(cacheKey, new Integer(offset));
                        keyCache.put(cacheKey,
                                     new SizedSource(this,
                                                     sessionRecord,
                                                     entry.payload.length));
                        return sessionRecord;
                    }
                }
            }
        } catch (CodecException e) {
            AppUtils.logEntry(7665551876029473505L,
                              new Object[] { senderAddr,
                                              "" + e });
        } catch (IOException e) {
            AppUtils.logEntry(7665551876029473505L,
                              new Object[] { senderAddr,
                                              "" + e });
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeInput(bufferInputStream);
            AppUtils.closeInput(fileInputStream);
            AppUtils.closeConnection(groupFile);
        }
        AppUtils.logEntry(4810272811510812937L,
                          new Object[] { senderAddr,
                                          entry
                                                  + (entry != null ? "" + (entry.isLast ? "valid" : " not valid")
                                                          + " with length: "
                                                          + entry.version
                                                                  : "null") });
        sessionRecord = new SenderKeyData();
        // Caches the empty key with a nominal size of 100.
        keyCache.put(cacheKey, new SizedSource(this, sessionRecord, 100));
        return sessionRecord;
    }

    /**
     * The stream must sit at startingOffset; this reads the record count, skips the slot count and
     * scans from startingOffset + 8, the slot table start.
     */
    private int findRecordOffset(SenderKeyName senderCounterKey,
                                 DataInputStream streamIn,
                                 int startingOffset)
                                                    throws IOException {
        int rv;
        int availableRecords = streamIn.readInt();
        streamIn.readInt();
        rv = findRecordOffset(availableRecords,
                              startingOffset + 8,
                              streamIn,
                              senderCounterKey);
        return rv;
    }

    /**
     * Scans the slot table for the sender and leaves the stream positioned at
     * its record; returns the record offset or -1.
     */
    private int findRecordOffset(int availableRecords,
                                 int offsetIndex,
                                 DataInputStream streamIn,
                                 SenderKeyName currentKeyName)
                                                              throws IOException {
        // Scans up to availableRecords slots and returns the first whose address matches, with the
        // stream moved to that record. offsetIndex must equal the stream's file position on entry
        // and is kept in step with it.
        byte bytes[] = new byte[SLOT_SIZE];
        for (int currentSlot = 0; currentSlot < availableRecords; currentSlot++) {
            streamIn.readFully(bytes);
            PendingEntry entry = parseHeader(bytes,
                                             currentSlot,
                                             offsetIndex);
            // After a slot is read the stream sits at offsetIndex: for slot 0 at 42 that is 82, so
            // a record at 2042 is reached by skipping 1960.
            offsetIndex += SLOT_SIZE;
            // Slots that fail to parse are passed over.
            if (entry == null) {
                continue;
            }
            String senderAddr = currentKeyName.getSender().getName();
            if (!entry.keyName.equals(senderAddr)) {
                continue;
            }
            streamIn.skip(entry.index - offsetIndex);
            return entry.index;
        }
        // No match leaves the stream just past the scanned slots.
        return -1;
    }

    /**
     * Decodes a 40-byte slot into its address and record offset; when the bytes cannot be decoded,
     * for example a length prefix reaching past the slot's end, it logs and returns null.
     */
    private PendingEntry parseHeader(byte[] bytes, int currentSlot, int offsetIndex) {
        ByteArrayInputStream slotIn = null;
        DataInputStream in = null;
        try {
            slotIn = new ByteArrayInputStream(bytes);
            in = new DataInputStream(slotIn);
            PendingEntry entry = new PendingEntry(this);
            entry.keyName = in.readUTF();
            entry.index = in.readInt();
            return entry;
        } catch (IOException e) {
            AppUtils.logEntry(-8701375372297572318L,
                              new Object[] { ""
                                              + currentSlot,
                                              ""
                                                      + offsetIndex,
                                              "" + e });
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeInput(slotIn);
        }
        return null;
    }

    /**
     * Writes a fresh file's first numInitBytes bytes: four zero bytes, the version byte 1, then
     * zeros up to numInitBytes, which is 34 for both callers here. The stream is returned open and
     * the caller must close it; on failure it is closed and the exception rethrown.
     */
    private static DataOutputStream initFile(FileConnection dataFile,
                                             int numInitBytes,
                                             boolean createFile)
                                                                throws IOException {
        // createFile is false when the file exists but is being rebuilt after truncation.
        if (createFile) {
            dataFile.create();
        }
        DataOutputStream out = null;
        try {
            out = dataFile.openDataOutputStream();
            int written = 0;
            out.write(emptyHeader);
            written += headerLength;
            // write the file version code
            out.writeByte(1);
            written += 1;
            // create the init space
            if (numInitBytes > 0) {
                // Fills from byte 5 up to numInitBytes: 29 zeros when it is 34.
                out.write(new byte[numInitBytes - written]);
            }
            return out;
        } catch (IOException e) {
            AppUtils.logEntry(-221233717367986761L,
                              new Object[] { "" + e });
            AppUtils.closeOutput(out);
            throw e;
        }
    }

    /**
     * Empties all three shared caches, so later loads read from the file.
     */
    public final synchronized void clearCaches() {
        recordCache.clear();
        offsetCache.clear();
        keyCache.clear();
    }

    /**
     * @return the cache descriptions as a string
     */
    public static String describeCaches() {
        // Builds a one-line summary of the key cache's ordering size and size, and the offset
        // cache's ordering size.
        StringBuffer b = new StringBuffer();
        b.append("[[[[");
        b.append("E2E SenderKeys mru num elements: ").append(keyCache.getOrderSize());
        b.append(" size: ").append(keyCache.size());
        b.append("\n    E2E SenderKeys offsets mru num elements: ").append(offsetCache.getOrderSize());
        b.append("]]]]\n");
        return b.toString();
    }

    /**
     * Each group maps to one file under storage directory 0, whose path Config.buildPath forms
     * from the "axsk_" prefix and the group id.
     */
    private static String fileNameFor(String jid, int pnIndex) {
        String basePath = Config.storageDir(0);
        return Config.buildPath(basePath,
                                "axsk_",
                                jid);
    }

    /**
     * Key shared by keyCache and offsetCache: the group id, an underscore, then the sender
     * address's toString.
     */
    private static String cacheKey(SenderKeyName keyName) {
        String groupId = keyName.getGroupId();
        ProtocolAddress sender = keyName.getSender();
        StringBuffer buf = new StringBuffer();
        buf.append(groupId).append("_").append(sender.toString());
        return buf.toString();
    }
}
