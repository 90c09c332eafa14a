/*
 * Keeps message keys in a named RecordStore, one BinaryCacheRecord per MessageKey id holding raw
 * key bytes. storeKey appends such a record, loadKey looks one up by name and deleteKey removes
 * it. hasKeyChanged compares the stored bytes for a message with the key bytes of the current
 * session state, which it gets from the Config passed in at construction. I/O failures are logged
 * and treated as a missing key or a skipped operation.
 */
package unnamed;

import java.io.IOException;

public final class IdentityKeyStore extends RecordStore {
    private String baseName;
    private int state;
    /**
     * Supplies the session records that hasKeyChanged compares against.
     */
    private Config store;

    /**
     * Turns raw record bytes into a BinaryCacheRecord; null data yields null.
     */
    public final Record parseRecord(byte[] data) {
        if (data == null) return null;
        BinaryCacheRecord record = new BinaryCacheRecord();
        record.fromBytes(data);
        return record;
    }

    public IdentityKeyStore(String baseName, int index, Config store) {
        // The store name is the storage directory for index, followed by "ax_mbk_" and then
        // baseName.
        super(buildStoreName(baseName, index), 1);
        this.baseName = baseName;
        this.state = 0;
        this.store = store;
    }

    /**
     * Returns true only when a stored key for the message and a session for the address both exist
     * and their bytes differ; a missing key or session gives false.
     */
    public final boolean hasKeyChanged(ProtocolAddress protocolAddress, MessageKey messageKey) {
        boolean changed;
        long startTime = System.currentTimeMillis();
        byte[] storedKey = this.loadKey(messageKey.id);
        if (storedKey == null) return false;
        SessionRecord sessionRecord = this.store.loadSession(protocolAddress);
        if (sessionRecord == null) return false;
        changed = AppUtils.bytesDiffer(storedKey, sessionRecord.getState().getKeyBytes());
        Object[] logArgs = new Object[3];
        logArgs[0] = new StringBuffer().append(changed).toString();
        logArgs[1] = new StringBuffer().append(messageKey.id).toString();
        logArgs[2] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
        AppUtils.logEntry(3649069516396647973L, logArgs);
        return changed;
    }

    /**
     * Returns null when no record exists under name or when the lookup throws; the log records the
     * key length or "null".
     */
    private byte[] loadKey(String name) {
        long startTime = System.currentTimeMillis();
        BinaryCacheRecord binaryCacheRecord = null;
        try {
            binaryCacheRecord = (BinaryCacheRecord)this.getRecordByName(name);
        } catch (IOException e) {
            AppUtils.logEntry(-7581540296291163987L, new Object[]{new StringBuffer().append(e).toString()});
        }
        Object[] logArgs = new Object[3];
        logArgs[0] = new StringBuffer().append(binaryCacheRecord != null && binaryCacheRecord.data != null ? new StringBuffer().append(binaryCacheRecord.data.length).append(" byte key ").toString() : "null").toString();
        logArgs[1] = new StringBuffer().append(name).toString();
        logArgs[2] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
        AppUtils.logEntry(-2724012734327864980L, logArgs);
        if (binaryCacheRecord == null) return null;
        byte[] data = binaryCacheRecord.data;
        return data;
    }

    public final void storeKey(MessageKey messageKey, byte[] keyData) {
        long startTime = System.currentTimeMillis();
        BinaryCacheRecord binaryCacheRecord = new BinaryCacheRecord();
        // The record is filed under the message id, which loadKey and deleteKey use to find it.
        binaryCacheRecord.key = messageKey.id;
        binaryCacheRecord.data = keyData;
        try {
            this.appendRecord(binaryCacheRecord, (byte)1, -1);
            Object[] logArgs = new Object[2];
            logArgs[0] = new StringBuffer().append(messageKey.id).toString();
            logArgs[1] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
            AppUtils.logEntry(-1645323928325196820L, logArgs);
            return;
        } catch (IOException e) {
            AppUtils.logEntry(-8094716130358701137L, new Object[]{new StringBuffer().append(binaryCacheRecord.key).toString(), new StringBuffer().append(e).toString()});
            return;
        }
    }

    public final void deleteKey(MessageKey messageKey) {
        long startTime = System.currentTimeMillis();
        try {
            // Removes the record named by the message id; a failure is only logged.
            this.removeByName(messageKey.id, false);
            Object[] logArgs = new Object[2];
            logArgs[0] = new StringBuffer().append(messageKey.id).toString();
            logArgs[1] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
            AppUtils.logEntry(-4511316938474086712L, logArgs);
            return;
        } catch (IOException e) {
            AppUtils.logEntry(1086484035154160816L, new Object[]{new StringBuffer().append(messageKey.id).toString(), new StringBuffer().append(e).toString()});
            return;
        }
    }

    private static String buildStoreName(String name, int index) {
        return IdentityKeyStore.qualifyName(Config.storageDir(index), name);
    }

    /**
     * A prefix "dir/" and a name "k" give "dir/ax_mbk_k".
     */
    private static String qualifyName(String prefix, String name) {
        StringBuffer stringBuffer = new StringBuffer().append(prefix);
        stringBuffer.append("ax_mbk_");
        stringBuffer.append(name);
        return stringBuffer.toString();
    }
}
