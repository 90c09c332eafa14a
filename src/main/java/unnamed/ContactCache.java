/*
 * Keeps three persistent key-value indexes opened through the CdbIndexFactory2 store: CacheEntry3
 * values by jid, a string per uid, and CachedRecord values by uid. It also keeps a directory of
 * per-jid files whose modification times serve as checked timestamps. Each index field starts null
 * and is opened lazily by its ensure method or eagerly by start. resume and pause reopen, then
 * compact or release and close, the first two indexes; flushWrites and setWritable do the same for
 * the record index.
 */
package unnamed;

import java.io.IOException;

public final class ContactCache implements Cache {
    private final CdbIndexFactory2 cacheStore;
    /**
     * The close helpers do not reset these fields, so after pause the ensure methods find a
     * non-null, closed index and leave it as is; resume or flushWrites must open a new one.
     */
    private CdbIndex3 cspkByJid = null;
    private CdbIndex3 jidByPhone = null;
    private CdbIndex3 cidByUid = null;

    public ContactCache(CdbIndexFactory2 cacheStore) {
        this.cacheStore = cacheStore;
    }

    /**
     * Both this and openCspkCache are synchronized on the instance, so two threads arriving here
     * at once open the index only once.
     */
    private synchronized void ensureCspkCache() {
        if (this.cspkByJid == null) {
            openCspkCache(1);
        }
    }

    private synchronized void openCspkCache(int mode) {
        // Only this index is opened with an UpdateMerger; the other two pass null in that
        // position.
        this.cspkByJid = this.cacheStore.openIndex("contacts_cspk_by_jid", mode, new CacheOptions(), CacheEntry3.serializer, new UpdateMerger(), 1024, 3600000L, true, -1);
    }

    private void closeCspkCache(int mode) {
        // The close runs only when Checks.assertCondition, given whether the index is open,
        // returns true.
        if (Checks.assertCondition(-875696241826147955L, new Object[0], this.cspkByJid != null)) {
            this.cspkByJid.close();
        }
    }

    private synchronized void ensureJidCache() {
        if (this.jidByPhone == null) {
            openJidCache(1);
        }
    }

    private synchronized void openJidCache(int mode) {
        boolean z = true;

        this.jidByPhone = this.cacheStore.openIndex("contacts_jid_by_phone", mode, new CacheOptions(), new CacheOptions(), null, 1024, 3600000L, z, -1);
    }

    private void closeJidCache(int mode) {
        if (Checks.assertCondition(-2196484784533376887L, new Object[0], this.jidByPhone != null)) {
            this.jidByPhone.close();
        }
    }

    private synchronized void ensureCidCache() {
        if (this.cidByUid == null) {
            openCidCache(1);
        }
    }

    private synchronized void openCidCache(int mode) {
        this.cidByUid = this.cacheStore.openIndex("contacts_cid_by_uid", mode, new CacheOptions(), CachedRecord.serializer, null, 1024, 3600000L, true, -1);
    }

    private void closeCidCache(int mode) {
        if (Checks.assertCondition(7679193210986286033L, new Object[0], this.cidByUid != null)) {
            this.cidByUid.close();
        }
    }

    /**
     * Opens all three indexes in mode 1. When the cache-reset build flag is on, it then runs
     * close, which only makes sure the cache directories exist; any Throwable from that is logged
     * and swallowed.
     */
    public final void start() {
        openCspkCache(1);
        openJidCache(1);
        openCidCache(1);
        if (!BuildFlags.isCacheResetEnabled()) {
            return;
        }
        try {
            close();
        } catch (Throwable t) {
            Object[] args = new Object[1];

            args[0] = t;
            AppUtils.logEntry(-4031663200333318873L, args);
        }
    }

    /**
     * Only the jid-keyed index and the uid-keyed string index are reopened here, in mode 3; the
     * record index is handled by flushWrites and setWritable.
     */
    public final void resume() {
        openCspkCache(3);
        openJidCache(3);
    }

    /**
     * For each index, shouldCompact(false, false, true) decides between a merge and a
     * notifyLockWait under the index name. The index is closed afterwards either way, cspk first
     * and then jid.
     */
    public final void pause() {
        if (Checks.assertCondition(6749818655749605256L, new Object[0], this.cspkByJid != null)) {
            if (this.cspkByJid.shouldCompact(false, false, true)) {
                this.cspkByJid.merge(true, false);
            } else {
                this.cacheStore.notifyLockWait(this.cspkByJid.getName());
            }
        }

        closeCspkCache(3);

        if (Checks.assertCondition(-1647685482979835601L, new Object[0], this.jidByPhone != null)) {
            if (this.jidByPhone.shouldCompact(false, false, true)) {
                this.jidByPhone.merge(true, false);
            } else {
                this.cacheStore.notifyLockWait(this.jidByPhone.getName());
            }
        }
        closeJidCache(3);
    }

    public final void flushWrites() {
        openCidCache(3);
    }

    /**
     * Runs the same compact-or-notify-then-close sequence as pause, but for the record index, with
     * useBlob as the second merge argument.
     */
    public final void setWritable(boolean useBlob) {
        if (Checks.assertCondition(8168821652560034270L, new Object[0], this.cidByUid != null)) {
            if (this.cidByUid.shouldCompact(false, false, true)) {
                this.cidByUid.merge(true, useBlob);
            } else {
                this.cacheStore.notifyLockWait(this.cidByUid.getName());
            }
        }
        closeCidCache(3);
    }

    private static String cacheRoot() {
        return new StringBuffer().append(AppConstants.privateDirectory).append("cache/").toString();
    }

    /**
     * Per-jid marker files live here; for example, a private directory of p/ gives
     * p/cache/statusCheckedTByJid/ followed by the jid.
     */
    private String statusCheckedDir() {
        return new StringBuffer().append(cacheRoot()).append("statusCheckedTByJid/").toString();
    }

    /**
     * No index is closed here; this only calls ensureFileOrDir on the cache root and on the
     * status-checked directory beneath it.
     */
    public final void close() {
        AppUtils.ensureFileOrDir(cacheRoot());
        AppUtils.ensureFileOrDir(statusCheckedDir());
    }

    public final String[] listPrimaryIds(boolean includeAll) {
        return null;
    }

    public final boolean isFreshWithSuffix(String[] expectedKeys, String uid, String jid) {
        return true;
    }

    public final String[] listFallbackIds(boolean includeAll) {
        return null;
    }

    public final boolean isFreshByKey(String[] allKeys, String filterValue) {
        return true;
    }

    public final boolean deleteAllKeys(String[] keys) {
        return true;
    }

    public final String validKey(String uid) {
        return uid;
    }

    /**
     * Sets fetchTime to -1 on the returned object before handing it out; the result is null when
     * the jid has no entry.
     */
    public final CacheEntry3 getEntry(String jid) {
        ensureCspkCache();

        CacheEntry3 n = (CacheEntry3) this.cspkByJid.get(jid);

        if (n != null) {
            n.fetchTime = -1;
        }

        return n;
    }

    public final void removeKey(String jid) {
        ensureCspkCache();
        this.cspkByJid.delete(jid);
    }

    public final String getValue(String jid) {
        ensureCspkCache();

        CacheEntry3 n = getEntry(jid);

        return n != null ? n.name : null;
    }

    public final boolean putEntry(String jid, CacheEntry3 value) {
        boolean cacheUpdated = true;
        ensureCspkCache();
        if (!this.cspkByJid.put(jid, value)) {
            cacheUpdated = false;
        }
        return cacheUpdated;
    }

    /**
     * Stores a ContactUpdate built from the callback and allowCompact through putWithMode rather
     * than put; returns false only when that write fails.
     */
    public final boolean putWithCallback(String cacheKey, Callback2 value, boolean allowCompact) {
        boolean cacheUpdated = true;
        ensureCspkCache();
        ContactUpdate entry = new ContactUpdate(value, allowCompact);
        if (!this.cspkByJid.putWithMode(cacheKey, entry, false)) {
            cacheUpdated = false;
        }
        return cacheUpdated;
    }

    /**
     * Returns a three-way result. FALSE means the jid has no entry. TRUE means the stored flag
     * already equals flag, or a ContactUpdate carrying the new flag was written. null means that
     * write failed.
     */
    public final Boolean getBoolean(String jid, boolean flag) {
        ensureCspkCache();

        CacheEntry3 n = getEntry(jid);
        if (n == null) {
            return Boolean.FALSE;
        }
        if (n.flag == flag) {
            return Boolean.TRUE;
        }
        ContactUpdate entry = new ContactUpdate(flag);

        if (this.cspkByJid.putWithMode(jid, entry, false)) {
            return Boolean.TRUE;
        }
        return null;
    }

    /**
     * Both writes are attempted even when the first fails, and the result is true only if both
     * succeed. The ContactUpdate goes to the jid index, then putLong refreshes the jid's marker
     * file.
     */
    public final boolean putRange(String jid, long checkedTime, long modifiedTime, String lastStatusValue) {
        boolean cacheUpdated = true;
        ensureCspkCache();
        ContactUpdate entry = new ContactUpdate(checkedTime, modifiedTime, lastStatusValue);

        if (!this.cspkByJid.putWithMode(jid, entry, false)) {
            cacheUpdated = false;
        }
        if (!putLong(jid, checkedTime)) {
            cacheUpdated = false;
        }
        return cacheUpdated;
    }

    /**
     * The checked time is the marker file's last-modified time as reported by getFileLastModified;
     * putLong updates it by calling ensureFreshFile on the same path.
     */
    public final long getLong(String jid) {
        return AppUtils.getFileLastModified(new StringBuffer().append(statusCheckedDir()).append(jid).toString());
    }

    public final boolean putLong(String jid, long checkedTime) {
        return AppUtils.ensureFreshFile(new StringBuffer().append(statusCheckedDir()).append(jid).toString());
    }

    /**
     * Writes jid under uid in the uid-keyed string index and returns whether that put succeeded;
     * no lookup takes place.
     */
    public final boolean hasEntry(String uid, String jid) {
        ensureJidCache();

        return this.jidByPhone.put(uid, jid);
    }

    /**
     * Does the same lookup as findSuffix, but an IOException is logged and becomes a null result
     * instead of reaching the caller.
     */
    public final String getText(String uid) {
        ensureJidCache();
        try {
            if (false) {
                throw (IOException) null;
            }
            return findSuffix(uid);
        } catch (IOException ex) {
            Object[] args = new Object[1];

            args[0] = ex;
            AppUtils.logEntry(-4784545521440610087L, args);
        }
        return null;
    }

    public final String findSuffix(String uid) {
        ensureJidCache();
        return (String) this.jidByPhone.get(uid);
    }

    public final void deleteKey(String uid) {
        ensureJidCache();
        this.jidByPhone.delete(uid);
    }

    /**
     * Unlike the other accessors, these declare IOException and let it propagate; putRecord keys
     * the record by its own key field.
     */
    public final CachedRecord getRecord(String uid) throws IOException {
        ensureCidCache();
        return (CachedRecord) this.cidByUid.get(uid);
    }

    public final void putRecord(CachedRecord value) throws IOException {
        ensureCidCache();
        this.cidByUid.put(value.key, value);
    }

    public final void deleteRecord(String uid) throws IOException {
        ensureCidCache();
        this.cidByUid.delete(uid);
    }
}
