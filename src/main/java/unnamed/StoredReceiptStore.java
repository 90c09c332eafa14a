/*
 * Persists delivery, read and failure receipts, and serves the merged receipts of each message.
 * Each new receipt is appended to a file as one record: a UTF key jid:id, an int count and one
 * serialized receipt. A background processor renames that file to a .proc file and reopens an
 * empty one so writers continue. It then reads the .proc file in batches of 20 into
 * MainController.addStoredReceipts and deletes it. Merged receipts live in a lazily opened on-disk
 * index fronted by an LRU cache, and a second LRU holds per-message timestamps.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class StoredReceiptStore {
    private final int receiptCacheSize = 50;
    private final int storeCacheSize = 8192;

    /**
     * Keys are jid:id for one timestamp kind and jid:id:s for the read one (see putTimestamp).
     */
    public final LruCache timestamps = new LruCache(receiptCacheSize);
    public final LruCache cache = new LruCache(storeCacheSize);

    private CdbIndex3 store;
    private final CdbIndexFactory2 cacheManager;
    /**
     * This is the append target for new records; procFileName is the name it takes while being
     * processed.
     */
    private static final String storeFileName = AppConstants.privateDirectory + "receipts_storm";
    private static final String procFileName = AppConstants.privateDirectory + "receipts_storm.proc";

    private FileConnection file = null;
    private SafeThread processor;
    /**
     * Set during processStoredFile, so canProcess refuses a second concurrent pass.
     */
    private boolean processing = false;
    private final MemoryBudget listener;

    /**
     * Failed processing passes; this feeds retryDelay's backoff.
     */
    private int failures = 0;

    public StoredReceiptStore(CdbIndexFactory2 cacheM, MemoryBudget listener) {
        this.cacheManager = cacheM;
        this.listener = listener;
        openStoreFile();
    }

    /**
     * Opens the append file, creating it when absent; errors are logged and the connection closed.
     */
    private synchronized void openStoreFile() {
        try {
            file = AppUtils.openFileConnection(storeFileName
                    , Connector.READ_WRITE);
            if (!file.exists()) {
                file.create();
            }
        } catch (IOException ioe) {
            AppUtils.logEntry(8928448138478603817L,
                    new Object[]{new StringBuffer().append(storeFileName).toString(),
                    new StringBuffer().append(ioe).toString()});
            AppUtils.closeConnection(file);
        }
    }

    // store
    public synchronized final boolean storeRead(int count, String jid, String id, String participantJid, long ts) {
        // Type byte 1. storeDelivered writes 2 and storeFailed writes 3, and the processor treats
        // 4 as already handled.
        return writeRecord((byte) 1, count, jid, id, participantJid, ts);
    }

    public synchronized final boolean storeDelivered(int count, String jid, String id, String participantJid, long ts) {
        return writeRecord((byte) 2, count, jid, id, participantJid, ts);
    }

    public synchronized final boolean storeFailed(int count, String jid, String id, String participantJid, long ts) {
        return writeRecord((byte) 3, count, jid, id, participantJid, ts);
    }

    /**
     * Appends one record: writeUTF key (2-byte length, then characters), int count, then the
     * serialized receipt. processRecords expects that serialization to be a type byte, a UTF
     * participant jid and a long timestamp. Returns false when the file can't be opened or the
     * write fails.
     */
    private synchronized boolean writeRecord(byte type, int count, String jid, String id, String participantJid, long ts) {
        String key = key(jid, id);
        OutputStream os = null;
        BufferedOut bos = null;
        DataOutputStream dos = null;
        // An earlier failed open is retried here, so one error does not stop later writes.
        if (file == null) {
            openStoreFile();
            if (file == null) {
                return false;
            }
        }
        try {
            if (!file.exists()) file.create();
            // Opening at fileSize appends after existing records instead of overwriting them.
            os = file.openOutputStream(file.fileSize());
            bos = new BufferedOut(1024, os, listener);
            dos = new DataOutputStream(bos);

            // write key, count and the serialized receipt
            dos.writeUTF(key);
            dos.writeInt(count);

            MessageReceipts direct = new MessageReceipts(this, type, participantJid, ts);
            byte[] serialized = direct.serialize(direct);
            dos.write(serialized);

            dos.flush();
            bos.flush();
            os.flush();
        } catch (IOException ioe) {
            AppUtils.logEntry(-2892972533503751211L,
                    new Object[]{new StringBuffer().append(ioe).toString()});
            return false;
        } finally {
            AppUtils.closeOutput(dos);
            AppUtils.closeOutput(bos);
            AppUtils.closeOutput(os);
        }
        return true;
    }

    /**
     * A new processor starts only when none exists or the previous one has ended, so one store
     * runs at most one.
     */
    public synchronized final void startProcessing() {
        if (processor == null || !processor.isAlive()) {
            processor = new StoredReceiptProcessor(this, "stored receipts proc", 2);
            processor.start();
        }
    }

    /**
     * The delay is 5 s, except at 4 to 9 failures, where it is 2^failures seconds: 4 gives 16 s
     * and 9 gives 512 s. At 10 or more failures the counter resets to 0 and 5 s is used.
     */
    private long retryDelay() {
        long delay = 5000L;
        if (failures > 3 && failures < 10) {
            // exponential backoff
            delay = (1 << failures) * 1000;
        } else {
            failures = (failures >= 10) ? 0 : failures;
        }
        return delay;
    }

    private synchronized boolean canProcess() {
        // Processing requires receiptsSetting to be true, the controller not busy, and no other
        // pass active.
        boolean canRun = ReceiptUtil.receiptsSetting.getBoolean() &&
                !MainController.getInstance().isBusy() && !processing;
        return canRun;
    }

    // process only if file exists
    private void processStoredFile() {
        if (canProcess()) {
            processing = true;
            try {
                synchronized (this) {
                    // Under the lock, the non-empty append file is renamed and a fresh one opened,
                    // so records written meanwhile wait for the next pass. A missing or empty file
                    // ends the pass, and finally still clears processing.
                    if (file != null && file.exists() && file.fileSize() > 0) {
                        try {
                            // FileConnection.rename takes a bare name in the same directory, which
                            // yields procFileName.
                            file.rename("receipts_storm.proc");
                        } catch (IOException ioe) {
                            AppUtils.logEntry(-7718591327421150316L,
                                    new Object[]{new StringBuffer().append(ioe).toString()});
                        }
                        AppUtils.closeConnection(file);
                        file = null;
                        openStoreFile();
                    } else {
                        return;
                    }
                }
                // Runs outside the lock so writers are not blocked while the records are read.
                processRecords();
            } catch (IOException ioe) {
                AppUtils.logEntry(-7183046208607148988L,
                        new Object[]{new StringBuffer().append(ioe).toString()});
                // Errors reading the file's state count toward retryDelay's backoff.
                failures++;
            } finally {
                processing = false;
            }
        }
    }

    /**
     * Reads the whole processing file and forwards receipts grouped by chat and message in batches
     * of 20. The file is deleted in finally on every path. The processor's first call here picks
     * up a file left behind by an earlier run.
     */
    private void processRecords() {
        FileConnection fc = null;
        InputStream is = null;
        LimitedInputStream lis = null;
        DataInputStream dis = null;
        OutputStream os = null;

        long totalRead = 0;
        long fileSize = -1;
        Hashtable hash = new Hashtable();
        Vector nullOffsets = new Vector();
        try {
            fc = AppUtils.openFileConnection(procFileName,
                    Connector.READ_WRITE);
            if (!fc.exists() || fc.fileSize() <= 0) {
                // no need to process
                return;
            }

            is = fc.openInputStream();
            lis = new LimitedInputStream(is, 4096);
            dis = new DataInputStream(lis);

            fileSize = fc.fileSize();
            int batchCount = 0;

            // totalRead tracks the offset of the next record from field sizes, since
            // DataInputStream does not report its position.
            while (totalRead < fileSize) {
                int toReadBytes = 0;
                String key = dis.readUTF();
                // writeUTF's 2-byte length prefix plus the key characters.
                toReadBytes += key.length() + 2;
                String jid = null;
                String id = null;
                // The key splits at its first colon into jid and id; with no colon, or one at the
                // start, both stay null.
                int separator = key.indexOf(':');
                if (separator > 0) {
                    jid = key.substring(0, separator);
                    id = key.substring(separator + 1);
                }

                boolean shouldProcess = jid != null && id != null;
                if (shouldProcess) {
                    // count
                    dis.readInt();
                    toReadBytes += 4;
                    byte type = dis.readByte();
                    String userJid = AppUtils.internString(dis.readUTF());
                    long ts = dis.readLong();

                    // Type 4 marks a record already forwarded and overwritten. It is skipped, but
                    // its bytes are still counted below.
                    if (type != 4) {
                        batchCount++;
                        addParsedRecord(hash, jid, id, type, userJid, ts);
                        // Offset of this record's type byte, just after the key and the 4-byte
                        // count, kept so the byte can be marked after forwarding.
                        nullOffsets.addElement(new Long(totalRead + toReadBytes));
                    }
                    // Record length is the key part, type byte, UTF participant jid with its
                    // 2-byte prefix, and 8-byte timestamp. A 10-character key and a 20-character
                    // jid give 12 + 4 + 1 + 22 + 8 = 47 bytes.
                    totalRead += toReadBytes + 1 + (userJid.length() + 2) + 8;  // +ts
                }
                // A batch is forwarded after 20 new records or at the end of the file, so the last
                // partial batch is sent too.
                if (batchCount == 20 || totalRead == fileSize) {
                    // add to cache
                    MainController.getInstance().addStoredReceipts(hash);

                    hash.clear();
                    // clear batch
                    batchCount = 0;
                    // mark all parsed records
                    for (int index = 0; index < nullOffsets.size(); index++) {
                        // overwrite the type byte with the invalid marker
                        long off = ((Long) nullOffsets.elementAt(index)).longValue();
                        // Each handled record's type byte becomes 4 only after its batch was
                        // forwarded, so a later read of the same file skips it.
                        os = fc.openOutputStream(off);
                        os.write(4);
                        AppUtils.closeOutput(os);
                        os = null;
                    }
                    nullOffsets.removeAllElements();
                }
            }// batching until file end
        } catch (IOException ioe) {
            AppUtils.logEntry(926361611937214906L,
                    new Object[]{new StringBuffer().append(ioe).toString(),
                    new StringBuffer().append(totalRead).toString(),
                    new StringBuffer().append(fileSize).toString()});
            return;
        } catch (OutOfMemoryError ome) {
            AppUtils.logEntry(1470509906810546989L,
                    new Object[]{new StringBuffer().append(ome).toString(),
                    new StringBuffer().append(hash.size()).toString(),
                    new StringBuffer().append(nullOffsets.size()).toString()});
            // Out of memory is logged with the batch sizes and rethrown as SelfKillException after
            // finally runs.
            throw new SelfKillException("Self kill attempt in proc stored receipts");
        } catch (Throwable exc) {
            // Other errors go to the processor thread, when one exists, instead of propagating.
            if (processor != null) {
                processor.reportError(exc);
            }
        } finally {
            AppUtils.closeOutput(os);
            AppUtils.closeInput(dis);
            AppUtils.closeInput(lis);
            AppUtils.closeInput(is);
            if (fc != null) {
                try {
                    // Once opened, the file is deleted on every path, including after errors.
                    fc.delete();
                } catch (IOException ioe) {
                    AppUtils.logEntry(6693712941161388330L,
                            new Object[]{new StringBuffer().append(ioe).toString()});
                }
            }
            AppUtils.closeConnection(fc);
        }
    }

    // groups records by jid, then by id
    private void addParsedRecord(Hashtable hash, String jid, String id, byte type, String userJid, long ts) {
        Hashtable tmpChatTable = (Hashtable) hash.get(jid);
        MessageReceipts dual = null;
        if (tmpChatTable == null) {
            tmpChatTable = new Hashtable();
            hash.put(jid, tmpChatTable);
        } else {
            dual = (MessageReceipts) tmpChatTable.get(id);
        }
        // Receipts for the same message within one batch merge into one MessageReceipts.
        if (dual == null) {
            dual = new MessageReceipts(this);
            tmpChatTable.put(id, dual);
        }
        dual.addReceipt(type, userJid, ts);
    }

    // does not handle remove
    private synchronized void updateCache(byte type, String jid, String id, String participantJid, long ts) {
        String key = key(jid, id);
        CdbIndex3 storeLocal = getStore();
        MessageReceipts data = new MessageReceipts(this, type, participantJid, ts);

        // Only the single new receipt is written to the index. A cached entry, if present, gets
        // the receipt added and is re-put with the byteSize it had before.
        storeLocal.putWithMode(key, data, true);
        MessageReceipts cached = (MessageReceipts) cache.get(key);
        if (cached != null) {
            int oldSize = cached.byteSize;
            cached.addReceipt(type, participantJid, ts);
            cache.putWithOldSize(key, cached, oldSize);
        }
    }

    // does not handle remove, merges with original
    private synchronized void updateCacheEntry(String jid, String id, MessageReceipts message) {
        String key = key(jid, id);
        CdbIndex3 storeLocal = getStore();

        storeLocal.putWithMode(key, message, true);
        MessageReceipts cached = (MessageReceipts) cache.get(key);
        if (cached != null) {
            int oldSize = cached.byteSize;
            // The cached receipts are merged into message, which then replaces the cache entry.
            message.merge(cached);
            cache.putWithOldSize(key, message, oldSize);
        }
    }

    // get
    public synchronized final MessageReceipts getCached(String jid, String id) {
        String key = key(jid, id);
        // A cache miss reads the index and stores the result in the cache.
        MessageReceipts rec = (MessageReceipts) cache.get(key);
        if (rec == null) {
            CdbIndex3 storeLocal = getStore();
            rec = (MessageReceipts) storeLocal.get(key);
            cache.put(key, rec);
        }
        return rec;
    }

    // remove
    public synchronized final void removeCached(String jid, String id) {
        String key = key(jid, id);
        CdbIndex3 storeLocal = getStore();

        // Deleting from both the index and the cache keeps a later getCached from returning the
        // entry.
        storeLocal.delete(key);
        cache.remove(key);
    }

    /**
     * Opens the receipts index on first use, with a blank MessageReceipts as the record template;
     * later calls reuse it.
     */
    private synchronized CdbIndex3 getStore() {
        if (this.store == null) {
            CacheOptions options = new CacheOptions();
            MessageReceipts blank = new MessageReceipts(this);
            this.store = cacheManager.openIndex("receipts",
                    3,
                    options,
                    blank, null,
                    10240,
                    3600000L,
                    false,
                    512000);
        }
        return store;
    }

    // timestamp
    public synchronized final long getTimestamp(String jid, String id, boolean isRead) {
        // Read and non-read timestamps use separate keys: jid a with id b gives a:b and a:b:s. A
        // missing entry returns -1.
        String key = key(jid, id);
        key = key + (isRead ? ":s" : "");
        Long time = (Long) timestamps.get(key);
        return ((time != null) ? time.longValue() : -1);
    }

    public synchronized final void putTimestamp(String jid, String id, long ts, boolean isRead) {
        String key = key(jid, id);
        key = key + (isRead ? ":s" : "");
        timestamps.put(key, new Long(ts));
    }

    /**
     * Removes both timestamp keys of the message; a null jid or id does nothing.
     */
    public synchronized final void removeTimestamp(String jid, String id) {
        if (jid != null && id != null) {
            String key = key(jid, id);
            timestamps.remove(key);
            key = key + ":s";
            timestamps.remove(key);
        }
    }

    public synchronized final void removeTimestampsWithPrefix(String jid) {
        if (jid != null) {
            timestamps.removeMatching(new PrefixFilter2(this, jid));
        }
    }

    /**
     * Returns null when either part is null.
     */
    private static String key(String jid, String id) {
        String key = null;
        if (jid != null && id != null) {
            key = jid + ':' + id;
        }
        return key;
    }

    /**
     * The three task factories differ only in the type byte handed to AckTask: 1, 2 and 3.
     */
    public synchronized final AckTask createSendTask(Message deliveryInfo, DeliveryOptions listener, int[] badBatches, String userJid, long timeOut) {
        return new AckTask(this, deliveryInfo, listener, badBatches, (byte) 1, userJid, timeOut);
    }

    public synchronized final AckTask createReadTask(Message deliveryInfo, DeliveryOptions listener, int[] badBatches, String userJid, long timeOut) {
        return new AckTask(this, deliveryInfo, listener, badBatches, (byte) 2, userJid, timeOut);
    }

    public synchronized final AckTask createFailTask(Message deliveryInfo, DeliveryOptions listener, int[] badBatches, String userJid, long timeOut) {
        return new AckTask(this, deliveryInfo, listener, badBatches, (byte) 3, userJid, timeOut);
    }

    public final StoredReceiptTask newReceiptTask(Message deliveryInfo, MessageReceipts data) {
        return new StoredReceiptTask(this, deliveryInfo, data);
    }

    /**
     * Static accessors that let StoredReceiptProcessor and StoredReceiptTask call a store's
     * private methods.
     */
    static void runProcessRecords(StoredReceiptStore store) {
        store.processRecords();
    }

    static long retryDelayOf(StoredReceiptStore store) {
        return store.retryDelay();
    }

    static void runProcessStored(StoredReceiptStore store) {
        store.processStoredFile();
    }

    static void updateCacheFor(StoredReceiptStore store, byte type, String jid, String id, String participantJid, long ts) {
        store.updateCache(type, jid, id, participantJid, ts);
    }

    static void updateCacheEntryFor(StoredReceiptStore store, String jid, String id, MessageReceipts message) {
        store.updateCacheEntry(jid, id, message);
    }
}
