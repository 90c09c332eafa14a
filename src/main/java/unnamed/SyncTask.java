/*
 * Runs one sync pass over the record index file. Each 32-byte index record names a uid; the uid's
 * CachedRecord is fetched from the entry store, and its keys are filtered and added to a batch.
 * Each batch of up to 50 entries is submitted and its ack awaited before the next batch is built.
 * Offsets, counters and ack numbering live in fields, partly inherited from SyncJob, so the second
 * constructor can continue from an earlier task's position. execute runs the pass and then always
 * runs finish, which commits retry state, resets the sync state and reports to the listener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class SyncTask extends SyncJob {
    /**
     * Reported by isSilent. After each batch it is set to whether a resumed run was able to keep
     * its saved offset.
     */
    private boolean changed = false;
    private final boolean fullSync;
    private final boolean resumable;
    private boolean complete = false;
    /**
     * When non-null, a key is added only if the first filterKey.length bytes of the digest from
     * buildFilterHash match these bytes.
     */
    private byte[] filterKey;
    /**
     * Counts index records consumed by acknowledged batches, in records rather than bytes; a
     * resumed run multiplies it by 32 to seek.
     */
    private int startOffset = 0;
    /**
     * processedCount counts entries added to batches over the whole run, and doneCount counts
     * onSynced calls, which drive the percentage.
     */
    private int processedCount = 0;
    private int doneCount = 0;
    /**
     * Holds the index file's last-modified time as seen by the last run; a continuation compares
     * it with the current file to decide whether its offset is still valid.
     */
    private long lastModified = -1;
    private boolean hasItems = false;
    /**
     * Starts as the record count from countItems and is decremented for every key that is skipped
     * or refused.
     */
    private int totalCount;
    /**
     * This result code is handed to the listener. It stays 0 on a normal finish and becomes 2 when
     * the sync state could not be set; other exits set 11, 12, 14 or a SyncException code.
     */
    private byte state = 0;

    private String errorMessage = "";
    /**
     * Becomes false only once the read loop runs to its end. finish then commits retry state,
     * deletes pendingKeys and passes true as the second onResult argument; isResumable requires it
     * to still be true.
     */
    private boolean succeeded = true;
    private long startTime = 0;
    /**
     * Set once the final batch has been held back; afterwards canRetry returns true and retry
     * state is not collected again.
     */
    private boolean retryPending = false;
    private String sourceName;

    /**
     * Builds a continuation of source. It reuses source's name2, fullSync, offset, timestamp and
     * counters, and sets sentCount and ackCount to source's expectedAck so ack numbering picks up
     * where source stopped. It is always resumable and flagged, and starts with retryEnabled off.
     */
    public SyncTask(SyncListener listener, Cache cache, boolean force, String existingConnId, SyncTask source, String label) {
        super(source.name2, listener, cache, existingConnId);
        this.readOnly = false;
        this.fullSync = source.fullSync;
        this.resumable = true;
        this.flagged = true;
        this.retryEnabled = false;

        this.startOffset = source.startOffset;
        this.lastModified = source.lastModified;
        this.doneCount = source.doneCount;
        this.processedCount = source.processedCount;

        this.expectedAck = source.expectedAck;
        this.sentCount = this.expectedAck;
        this.ackCount = this.expectedAck;
        this.startTime = System.currentTimeMillis();

        this.sourceName = label;
    }

    /**
     * Starts a fresh, non-resumable pass from offset 0. flagged survives only when fullSync is
     * false; flagged true with fullSync true leaves it false, which rules out both the held-back
     * final batch and isResumable.
     */
    public SyncTask(SyncListener listener, Cache cache, boolean force, String existingConnId, boolean fullSync, boolean flagged, String label, byte[] filter) {
        super(listener, cache, existingConnId);

        this.readOnly = force;
        this.fullSync = fullSync;
        this.resumable = false;
        boolean flag = flagged;

        this.flagged = flag && !fullSync;
        this.retryEnabled = true;

        this.sourceName = label;
        this.startTime = System.currentTimeMillis();
        this.filterKey = filter;
    }

    /**
     * Used when a resumable task finds the index changed. Progress and ack counters go back to
     * zero, retries are re-enabled, and name2 takes the current time string, so the run starts
     * over as a new pass.
     */
    private void resetCounters() {
        if (!this.resumable) {
            return;
        }
        this.retryEnabled = true;
        this.startOffset = 0;
        this.doneCount = 0;
        this.processedCount = 0;
        this.ackCount = 0;
        this.expectedAck = 0;
        this.sentCount = 0;
        AppState.getInstance();
        this.name2 = AppState.currentTimeString();
    }

    public final boolean isFullSync() {
        return this.fullSync;
    }

    public final boolean canRetry() {
        return this.retryPending;
    }

    public final boolean isSilent() {
        return this.changed;
    }

    /**
     * True only for a flagged task that was aborted after consuming at least one index record and
     * before its read loop finished.
     */
    public final boolean isResumable() {
        if (this.flagged && this.succeeded && isAborted() && this.startOffset > 0) {
            return true;
        }
        return false;
    }

    private void runSync() {
        FileConnection fileConn = null;
        InputStream rawIn = null;
        LimitedInputStream bufIn = null;
        DataInputStream di = null;

        int connType = 1;
        int ackMode = 2;
        boolean entryStoreOpened = false;
        boolean loginOk;
        long freeMemBefore;
        long freeMemAfter;

        try {
            try {
                // When setSyncState(2) fails, state is left at 2, which also tells finish not to
                // call setSyncState(0).
                loginOk = setSyncState(ackMode);
                if (!loginOk) {
                    this.state = 2;
                    return;
                }
                this.pinned = !LicenseStore.isFlag6();
                setCurrent(this);
                this.listener.onStart(ackMode);

                // Without a ticket the pass stops with state 11 before the entry store is touched,
                // so the finally block does not pause it.
                boolean acquired = acquireTicket();
                if (!acquired) {
                    AppUtils.logEntry(6768282466991374431L, new Object[0]);
                    this.state = 11;
                    return;
                }
                // The flag is set before resume so that the finally block pauses the store even if
                // resume or any later step throws.
                entryStoreOpened = true;
                entryStore.resume();
                entryStore.close();
                boolean hasRetryState = retryState.hasEntries();
                if (hasRetryState) {
                    AppUtils.logEntry(-8239451163582041831L, new Object[0]);
                } else {
                    AppUtils.logEntry(3524211982506040276L, new Object[0]);
                }
                this.listener.onEnd(ackMode);
                Runtime rt = Runtime.getRuntime();
                freeMemBefore = rt.freeMemory();
                // A count of 0, including one from a failed count, leaves hasItems false, so
                // updateProgress uses its call-based estimate instead; progressStep is only
                // logged.
                this.totalCount = countItems();
                if (this.totalCount > 0) {
                    this.hasItems = true;
                    int progressStep = this.totalCount / 50;

                    Object[] args = new Object[2];
                    args[0] = new StringBuffer().append(this.totalCount).toString();
                    args[1] = new StringBuffer().append(progressStep).toString();
                    AppUtils.logEntry(8577210966090542437L, args);
                }
                ackMode = 5;
                this.listener.onEnd(ackMode);
                boolean batchValid = false;
                // These keys are remembered so finish can delete them once the pass has read to
                // the end.
                this.pendingKeys = entryStore.listPrimaryIds(batchValid);
                String indexPath = CachedRecord.INDEX_PATH;
                fileConn = AppUtils.openFileConnection(indexPath, connType);
                long fileSize = fileConn.fileSize();
                // A negative size is treated as a missing index. With records counted, the
                // IllegalStateException is caught by neither handler below and leaves runSync
                // after the finally block. Otherwise rawIn stays null and the first batch sees end
                // of data at once.
                if (fileSize < 0) {
                    if (this.totalCount > 0) {
                        Object[] args = new Object[2];
                        args[0] = new StringBuffer().append(this.totalCount).toString();
                        args[1] = new StringBuffer().append(indexPath).toString();
                        AppUtils.logEntry(-7480696023727717596L, args);
                        throw new IllegalStateException("pim index missing");
                    }
                    AppUtils.logEntry(-7091056135246746253L, new Object[0]);
                } else {
                    rawIn = fileConn.openInputStream();
                }
                long lm = fileConn.lastModified();
                int offsetBytes;
                boolean contentUnchanged = false;
                // A resumed task may skip ahead only when the file is unchanged since
                // lastModified; otherwise resetCounters starts it over from byte 0. Example:
                // startOffset 10 on an unchanged 4096-byte file skips 320 bytes.
                if (this.resumable) {
                    // index records are 32 bytes each
                    offsetBytes = this.startOffset << 5;
                    if (lm != this.lastModified || rawIn == null) {
                        Object[] args = new Object[4];
                        args[0] = new StringBuffer().append(this.startOffset).toString();
                        args[1] = new StringBuffer().append(fileSize / 32).toString();
                        args[2] = new StringBuffer().append(lm).toString();
                        args[3] = new StringBuffer().append(this.lastModified).toString();
                        AppUtils.logEntry(-1205792325707982946L, args);
                        resetCounters();
                    } else if (offsetBytes < fileSize) {
                        Object[] args = new Object[2];
                        args[0] = new StringBuffer().append(this.startOffset).toString();
                        args[1] = new StringBuffer().append(fileSize / 32).toString();
                        AppUtils.logEntry(-6399551451098927889L, args);
                        AppUtils.skipFully(rawIn, offsetBytes);
                        contentUnchanged = true;
                    } else {
                        Object[] args = new Object[2];
                        args[0] = new StringBuffer().append(this.startOffset).toString();
                        args[1] = new StringBuffer().append(fileSize / 32).toString();
                        AppUtils.logEntry(1357657815425678558L, args);
                        // An offset at or past the end skips the whole file, so the first read
                        // hits end of data and only the end-of-data steps run.
                        AppUtils.skipFully(rawIn, fileSize);
                        contentUnchanged = true;
                    }
                }
                // Stored after the comparison, so a later continuation checks against this run's
                // timestamp.
                this.lastModified = lm;
                if (rawIn != null) {
                    bufIn = new LimitedInputStream(rawIn, Math.min(1024, (int) fileSize));
                    di = new DataInputStream(bufIn);
                }
                freeMemAfter = rt.freeMemory();
                Object[] args = new Object[1];
                args[0] = new StringBuffer().append(freeMemBefore).append(AppConstants.arrowSeparator).append(freeMemAfter).toString();
                AppUtils.logEntry(4269134679144855093L, args);
                this.listener.onEnd(10);

                boolean eof = false;
                // record read ahead when the previous batch filled up
                ItemWriter pendingItem = null;
                // Holds the ack sequence number for the next batch; it continues from ackCount for
                // resumed tasks and rises by one per batch.
                int sincePermittedAck = this.ackCount;
                while (!eof) {
                    Object[] args2 = new Object[1];
                    args2[0] = new StringBuffer().append(fileConn.availableSize()).toString();
                    AppUtils.logEntry(8251681945668213356L, args2);
                    int batchCount = 0;
                    int validCount = 0;
                    Vector batch = new Vector(50);

                    try {
                        while (true) {
                            // A batch closes at 50 added entries, or earlier when isFull says so.
                            // The next record is then read ahead into pendingItem, so an end of
                            // data right after a full batch is found now and that batch goes out
                            // as the final one.
                            if (validCount >= 50 || isFull()) {
                                if (di != null) {
                                    pendingItem = ItemWriter.read(di);
                                }
                                break;
                            }
                            // A read-ahead record from the previous batch is used first and then
                            // cleared; with no stream at all the pass is already at end of data.
                            ItemWriter item = pendingItem;
                            if (pendingItem == null) {
                                if (di == null) {
                                    eof = true;
                                    break;
                                }
                                item = ItemWriter.read(di);
                            } else {
                                pendingItem = null;
                            }
                            CachedRecord rec2 = entryStore.getRecord(item.uid);
                            // A uid with no stored record contributes no keys, but it still counts
                            // as a consumed record in batchCount.
                            int keyCount = rec2 != null ? rec2.keys.length : 0;
                            if (rec2 == null) {
                                Object[] args3 = new Object[1];
                                args3[0] = new StringBuffer().append(item.uid).toString();
                                AppUtils.logEntry(-5866255598095103389L, args3);
                            }

                            for (int j = 0; j < keyCount; j++) {
                                String rawKey = rec2.keys[j];
                                String entryKey;
                                // validKey may return null, and such a key is dropped.
                                entryKey = entryStore.validKey(rawKey);
                                if (entryKey != null) {
                                    byte[] digestBytes = null;
                                    try {
                                        if (false) {
                                            throw (IOException) null;
                                        }
                                        String jid = null;
                                        // On a full sync, a key is skipped and taken off
                                        // totalCount when its jid is found and either no filter is
                                        // set or retryState already holds the jid; a known jid is
                                        // also removed from retryState. The continue inside the
                                        // try moves on to the next key.
                                        if (this.fullSync) {
                                            jid = entryStore.findSuffix(entryKey);
                                            if (jid != null) {
                                                boolean alreadyKnown = retryState.contains(jid);
                                                if (this.filterKey == null || alreadyKnown) {
                                                    this.totalCount--;
                                                    if (alreadyKnown) {
                                                        retryState.remove(jid);
                                                    }
                                                    continue;
                                                }
                                                // Otherwise, with a filter set, the jid's digest is
                                                // computed for the prefix test below; when no jid is
                                                // found or the sync is not full, digestBytes stays
                                                // null.
                                                if (this.filterKey != null && !alreadyKnown) {
                                                    digestBytes = buildFilterHash(this.filterKey, jid);
                                                }
                                            }
                                        }
                                    } catch (IOException ex) {
                                        AppUtils.logEntry(4675857530545830952L, new Object[]{new StringBuffer().append(entryKey).toString(), ex});
                                        this.retryEnabled = false;
                                    }
                                    // Without a filter every surviving key is added; with one,
                                    // only keys whose digest begins with filterKey are added.
                                    if (this.filterKey == null || !AppUtils.prefixDiffers(digestBytes, this.filterKey, this.filterKey.length)) {
                                        if (this.filterKey != null) {
                                            AppUtils.logEntry(6499850446202712002L, new Object[]{new StringBuffer().append(entryKey).toString()});
                                        }
                                        // A key that addEntry refuses is taken off totalCount and
                                        // turns retryEnabled off; retryEnabled is later passed to
                                        // retryState.collect at end of data.
                                        boolean added = addEntry(j, rec2, batch);
                                        if (added) {
                                            this.processedCount++;
                                            validCount++;
                                        } else {
                                            this.totalCount--;
                                            AppUtils.logEntry(-3567168028841066341L, new Object[]{new StringBuffer().append(entryKey).toString()});
                                            this.retryEnabled = false;
                                        }
                                    }
                                }
                            }
                            // Progress is refreshed and batchCount incremented once per index
                            // record, not per key, so batchCount is the number of records this
                            // batch advanced over.
                            updateProgress();
                            batchCount++;
                        }
                    } catch (EOFException ex) {
                        AppUtils.logEntry(-424037493556248917L, new Object[]{new StringBuffer().append(this.processedCount).toString()});
                        eof = true;
                    }
                    this.changed = contentUnchanged;

                    Vector doneKeys = null;
                    // At end of data the retry state is collected once, and retryPending blocks a
                    // second collection after a held-back batch. Only full syncs send the
                    // collected list.
                    if (eof && !this.retryPending) {
                        Vector doneList = retryState.collect(this.retryEnabled);
                        if (this.fullSync) {
                            doneKeys = doneList;
                        }
                    }
                    // A full sync that never added an entry and has nothing collected ends without
                    // submitting anything.
                    if (this.fullSync && this.processedCount <= 0 && (doneKeys == null || doneKeys.isEmpty())) {
                        this.complete = true;
                    } else {
                        // hold back the final batch once so the server can ask for a retry
                        if (eof && this.flagged && !this.fullSync && sincePermittedAck != 0 && validCount != 0 && !this.retryPending) {
                            eof = false;
                            this.retryPending = true;
                            AppUtils.logEntry(-9115361752410798237L, new Object[0]);
                        }
                        // A refused submit ends the pass with state 11 and leaves startOffset
                        // unchanged.
                        boolean ok = submitBatch(sincePermittedAck, eof, !this.fullSync, batch, doneKeys, this.filterKey != null);
                        if (!ok) {
                            AppUtils.logEntry(-4452464079513898182L, new Object[0]);
                            this.state = 11;
                            return;
                        }

                        int newOffset = this.startOffset + batchCount;
                        Object[] args4 = new Object[4];
                        args4[0] = new StringBuffer().append(sincePermittedAck).toString();
                        args4[1] = new StringBuffer().append(validCount).toString();
                        args4[2] = new StringBuffer().append(batchCount).toString();
                        args4[3] = new StringBuffer().append(newOffset).toString();
                        AppUtils.logEntry(6783436767613822754L, args4);

                        // A result of 0 is success. A result of -3 still counts this batch's
                        // records in startOffset before stopping, so a continuation does not
                        // resend them.
                        int result = awaitAck(sincePermittedAck);
                        if (result != 0) {
                            if (result == -3) {
                                this.state = 11;
                                AppUtils.logEntry(-1416387085864833599L, new Object[0]);
                                this.startOffset += batchCount;
                                return;
                            }
                            if (result == -4) {
                                this.state = 14;
                                AppUtils.logEntry(4534314471501648007L, new Object[0]);
                                return;
                            }
                            AppUtils.logEntry(2792291897570661699L, new Object[]{new StringBuffer().append(result).toString()});
                            this.state = 12;
                            this.errorMessage = Integer.toString(result);
                            return;
                        }
                        AppUtils.logEntry(7538226672685310985L, new Object[0]);
                        this.complete = true;
                        // Only acknowledged batches move startOffset forward, and a continuation
                        // resumes from that value.
                        this.startOffset += batchCount;
                    }
                    sincePermittedAck += 1;
                }
                // Reached only after end of data, so this marks the pass as read to the end; 94 is
                // the top of the 10-to-94 range that updateProgress reports.
                this.succeeded = false;
                this.listener.onEnd(94);
            } catch (SyncException ex) {
                // A SyncException supplies its own state code and message.
                this.state = ex.code;
                this.errorMessage = ex.getMessage();
                return;
            } catch (IOException ex) {
                AppUtils.logEntry(6948146384671240013L, new Object[]{ex});
                this.state = 14;
                this.errorMessage = ex.toString();
                return;
            }
        } finally {
            // The store is paused only if it was resumed above, and the streams close from the
            // outermost wrapper inward.
            if (entryStoreOpened) {
                entryStore.pause();
            }
            AppUtils.closeInput(di);
            AppUtils.closeInput(bufIn);
            AppUtils.closeInput(rawIn);
            AppUtils.closeConnection(fileConn);
        }
    }

    /**
     * Returns null for a missing key or a null or empty jid. A jid ending in the fixed domain
     * suffix has that suffix replaced by a fixed tag before hashing, so "123" plus the suffix
     * hashes as "123" plus the tag; other jids are hashed whole. The hash is MD5 over getBytes in
     * the platform's default charset.
     */
    private static byte[] buildFilterHash(byte[] digestKey, String jid) {
        if (digestKey == null || jid == null || jid.length() == 0) {
            return null;
        }
        String lookupId = jid;
        String suffix = "@s.whatsapp.net";
        if (jid.endsWith(suffix)) {
            String local = jid.substring(0, jid.length() - suffix.length());

            lookupId = new StringBuffer().append(local).append("WA_ADD_NOTIF").toString();
        }
        Md5Digest md5 = new Md5Digest();
        md5.update(lookupId.getBytes());
        return md5.digest();
    }

    /**
     * finish runs even when runSync throws, so the sync state is reset and the listener still
     * hears a result.
     */
    public final void execute() {
        try {
            runSync();
        } finally {
            finish();
        }
    }

    private void finish() {
        try {
            // Retry state is committed only when it has changes and the read loop finished; the
            // try makes sure setSyncState(0) runs even if commit throws.
            if (retryState.hasChanges() && !this.succeeded) {
                retryState.commit();
            }
        } finally {
            // Skipped for state 2, where setSyncState(2) already failed at the start.
            if (this.state != 2) {
                setSyncState(0);
            }
        }
        // The second argument is true when the pass read to the end.
        this.listener.onResult(this, !this.succeeded, this.pinned, this.state, this.errorMessage);
        try {
            if (false) {
                throw (IOException) null;
            }
            // Records the index size as a metric; an IOException here is ignored so it cannot
            // change the reported result.
            MetricsManager metricsManager = MetricsManager.getInstance();
            metricsManager.setValue(MetricKey.indexSize, new Double(MetricsBase.toMetric(CachedRecord.size())));
        } catch (IOException ex) {
        }
        // Deletes the keys listed at the start, and only after a pass that read to the end.
        if (!this.succeeded) {
            entryStore.deleteAllKeys(this.pendingKeys);
        }
    }

    /**
     * Each call counts one more finished entry; with hasItems set, doneCount over totalCount sets
     * the percentage.
     */
    protected final void onSynced() {
        this.doneCount++;
        updateProgress();
    }

    /**
     * Maps progress onto the 10-to-94 range and tells the listener only when the value has risen
     * by at least 2 over the last one sent.
     */
    private void updateProgress() {
        int startPct = 10;
        int spanPct = 84;
        int pct;
        if (this.hasItems) {
            // totalCount can fall to zero or below through the skip decrements, and the division
            // below would then fail.
            if (this.totalCount <= 0) {
                return;
            }
            int uploadPct = this.processedCount * spanPct;
            // Works out to 10 + 84 * doneCount / totalCount with integer division; for example, 25
            // done of 50 gives 10 + 4200 / 100 = 52.
            pct = startPct + 0 / (this.totalCount << 1) + (this.doneCount * spanPct << 1) / (this.totalCount << 1);
        } else {
            // This batchCount is the SyncJob field, not runSync's local, and it counts calls made
            // here; computeBackoff's result is scaled by 84/100 on top of the base 10.
            this.batchCount++;
            pct = startPct + (SyncJob.computeBackoff(this.batchCount, 200) * spanPct) / 100;
        }
        // pendingCount holds the last percentage sent; from 52, a value of 53 is held back and 54
        // is sent.
        if (pct > this.pendingCount + 1) {
            this.listener.onEnd(pct);
            this.pendingCount = pct;
        }
    }

    /**
     * Any Throwable from counting is logged and reported as 0, which switches progress to the
     * call-based estimate.
     */
    private static int countItems() {
        int i = 0;
        try {
            return CachedRecord.count();
        } catch (Throwable t) {
            Object[] args = new Object[1];

            args[0] = new StringBuffer().append(t.toString()).toString();
            AppUtils.logEntry(-663745457031110488L, args);
            return i;
        }
    }
}
