package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

/**
 * States: IDLE before connecting, CONNECTING while ConnectThread works, SYNCING during a full
 * sync, QUEUED while one change is pushed, RUNNING while the index is written to a file that
 * resumeSync swaps in. FAILED is also the ready state: setFinished enters it, requestSync starts
 * only from it, and finished queued pushes return to it.
 */
public final class ContactSyncer implements SyncEvents
{
    private SyncListener callback;
    private final Cache store;
    private boolean fullResync;
    private boolean hasChanges;
    private boolean hasDeletes;
    private byte errorCode = 0;
    private String errorMessage;
    private SyncSession transport;
    private FileConnection pendingFile;
    private DataOutputStream outStream;
    private int recordCount = 0;
    private int byteCount = 0;
    private int lastReportedCount = 0;
    private int lastReportedPercent = 0;
    private int state = IDLE;
    private String currentName;
    private boolean reconnectPending = false;
    private boolean reindexNeeded = false;
    private boolean deferredStart = false;
    private boolean storeOpened = false;
    private String[] knownKeys = null;
    private int pendingCount;
    private int pendingMode;
    protected static int IDLE = 0;
    protected static int CONNECTING = 1;
    private static int FAILED = 2;
    private static int SYNCING = 3;
    private static int QUEUED = 5;
    protected static int RUNNING = 6;
    private SyncTaskQueue worker = new SyncTaskQueue(this);
    private final Object queueLock = new Object();
    private final Object fileLock = new Object();
    private Vector pendingChanges = null;
    private Vector pendingNames = null;
    private DelayedSyncer delayedSyncer = null;
    private long lastActivity;
    private String lastItemName;
    private long lastSyncEnd = 0;

    // Creates the syncer with a sync callback and the contact cache
    public ContactSyncer(SyncListener callback, Cache cache)
    {
        this.callback = callback;
        this.store = cache;
    }

    public final boolean isFullResync()
    {
        return this.fullResync;
    }

    /**
     * True only when the last requestSync set both the change and the delete flag.
     */
    public final boolean needsFullSync()
    {
        if(!this.hasChanges || !this.hasDeletes)
        {
            return false;
        }

        return true;
    }

    /**
     * True when changes were flagged without deletes, so it is never true together with
     * needsFullSync.
     */
    public final boolean needsPartialSync()
    {
        if(!this.hasChanges || this.hasDeletes)
        {
            return false;
        }

        return true;
    }

    // Starts worker queue and spawns connection thread
    public final void begin()
    {
        this.worker.start();
        this.startConnectThread();
    }

    // Starts a full sync, or remembers the request while still connecting
    public final boolean requestSync(boolean isFullUpdate, boolean hasNewOrRemoved, boolean hasUpdated)
    {
        synchronized(this)
        {
            if(this.state != FAILED)
            {
                // While IDLE or CONNECTING the request is only stored, and setFinished replays it
                // once the session is ready. SYNCING, QUEUED and RUNNING reject it.
                if(this.state == CONNECTING || this.state == IDLE)
                {
                    this.deferredStart = true;
                    this.fullResync = isFullUpdate;
                    this.hasChanges = hasNewOrRemoved;
                    this.hasDeletes = hasUpdated;
                    return true;
                }

                AppUtils.logEntry(-3914834592719295591L, new Object[] {this.state + ""});
                return false;
            }

            // Entering SYNCING inside the lock makes a concurrent second request fail the check
            // above.
            this.state = SYNCING;
        }

        // If SyncJob refuses the sync state, nothing has been opened yet, so only the state is
        // reset.
        if(!SyncJob.setSyncState(1))
        {
            AppUtils.logEntry(1982166651038720624L, new Object[0]);
            this.state = FAILED;
            return false;
        }

        this.fullResync = isFullUpdate;
        this.hasChanges = hasNewOrRemoved;
        this.hasDeletes = hasUpdated;
        this.worker.reset();

        this.callback.onStart(0x1);

        this.recordCount = 0;
        this.lastReportedCount = 0;
        this.lastReportedPercent = 0;
        this.byteCount = 0;

        // From here on, failures are reported through endSync and the callback, so the method
        // still returns true.
        try
        {
            this.openStore();
            // The key list is kept until endSync passes it to store.deleteAllKeys.
            this.knownKeys = this.store.listFallbackIds(false);

            this.store.close();

            this.openOutputFile(false);

            AppUtils.logEntry(5962933293637684666L, new Object[0]);
            this.transport.prepare();

            this.transport.advance(4);
        }
        catch(OutOfSpaceException e)
        {
            // errorCode 1 marks a lack of space, here and in uploadItem.
            this.errorCode = 1;
            this.errorMessage = "";
            this.endSync(false, FAILED);
        }
        catch(Throwable e)
        {
            this.errorMessage = e.getMessage();
            this.endSync(false, FAILED);
        }

        return true;
    }

    // Opens the contact index once
    private synchronized void openStore()
    {
        if(this.storeOpened)
        {
            return;
        }

        this.store.flushWrites();
        this.storeOpened = true;
    }

    // Closes the contact index if it is open
    private synchronized void closeStore(boolean hasMore)
    {
        if(!this.storeOpened)
        {
            return;
        }

        this.store.setWritable(hasMore);

        this.storeOpened = false;
    }

    /**
     * Handles a record from the transport according to the state. SYNCING stores and indexes it,
     * QUEUED completes a pushed change, and RUNNING writes it to the index file.
     */
    private void uploadItem(CachedRecord mm)
    {
        this.lastItemName = mm.getTitle();

        if(this.state == SYNCING)
        {
            try
            {
                this.openStore();
                this.store.putRecord(mm);
                this.store.isFreshByKey(this.knownKeys, mm.key);

                writeItem(mm, this.outStream);

                ++this.recordCount;
                // byteCount grows by the record's key count, not by the bytes written.
                this.byteCount += mm.keys.length;

                int newPercent;

                // Report progress at most every ten records
                if(this.callback != null && this.recordCount > this.lastReportedCount + 10 && (newPercent = SyncJob.computeBackoff(this.recordCount, 100)) > this.lastReportedPercent)
                {
                    // For example, after a report at record 20 the next one comes at record 31 at
                    // the earliest, and only if the percent rose.
                    this.callback.onEnd(newPercent);
                    this.lastReportedCount = this.recordCount;
                    this.lastReportedPercent = newPercent;
                }

                this.transport.advance(4);
            }
            catch(IOException e)
            {
                AppUtils.logEntry(-5145715901573172558L, new Object[] {mm.key + "", e});

                // Low free space is reported with its own error code
                if(this.pendingFile != null && this.pendingFile.availableSize() < 100000)
                {
                    // availableSize is in bytes, so this means less than 100000 bytes are free.
                    this.errorCode = 1;
                }
                else
                {
                    this.errorMessage = e.getMessage();
                }

                this.endSync(false, FAILED);
            }
            catch(Throwable e)
            {
                Checks.reportFailure(3537536078513388993L, new Object[] {mm.key + "", e + ""}, e);
                this.errorMessage = e.getMessage();
                this.endSync(false, FAILED);
            }

            return;
        }

        if(this.state == QUEUED)
        {
            // True means a pending restart took over (the state is now RUNNING or FAILED), so no
            // task is submitted.
            if(this.setState(FAILED))
            {
                return;
            }

            // pendingMode and pendingCount come from the onAdd or onUpdate that started this push.
            SyncTask2 task = new SyncTask2(this.currentName, mm.key, this.pendingMode, this.pendingCount);
            this.worker.submit(task);
        }

        else if(this.state == RUNNING)
        {
            // A pending restart drops this record, because the reindex starts over with zeroed
            // counters.
            if(this.setState(RUNNING))
            {
                return;
            }

            boolean wrote = false;

            try
            {
                writeItem(mm, this.outStream);
                ++this.recordCount;
                this.byteCount += mm.keys.length;
                wrote = true;
            }
            catch(IOException e)
            {
                AppUtils.logEntry(-8000457500555570817L, new Object[] {e.toString() + ""});

                try
                {
                    // When a write fails, the partly written file is deleted and the state drops
                    // to FAILED.
                    this.pendingFile.delete();
                }
                catch(Exception ignored) { }

                AppUtils.closeConnection(this.pendingFile);
            }

            if(wrote)
            {
                this.transport.advance(4);
            }
            else
            {
                this.state = FAILED;
            }

        }
    }

    // Restarts into a reindex if one was requested, otherwise sets the state
    private synchronized boolean setState(int state)
    {
        // A true result means the caller must drop its own step, whether the restart succeeded
        // (RUNNING) or not (FAILED).
        if(this.reconnectPending)
        {
            AppUtils.logEntry(6582772265158821082L, new Object[0]);
            this.reconnectPending = false;

            try
            {
                this.openOutputFile(true);
            }
            catch(Exception e)
            {
                AppUtils.logEntry(-3806102706292562257L, new Object[] {e.toString() + ""});
                this.state = FAILED;
                return true;
            }

            this.state = RUNNING;

            this.transport.prepare();
            this.transport.advance(4);

            // Counters restart so that the counters saved by resumeSync describe only the new
            // pass.
            this.recordCount = 0;
            this.lastReportedCount = 0;
            this.lastReportedPercent = 0;
            this.byteCount = 0;
            return true;
        }

        this.state = state;
        return false;
    }

    // While a reindex or queued update runs, requests a restart; otherwise optionally marks the state queued
    private synchronized boolean queueIfBusy(boolean onBusy)
    {
        // A true result tells the caller not to push. The restart happens at the next setState
        // call from uploadItem or resumeSync.
        if(this.state == RUNNING || this.state == QUEUED)
        {
            if(this.state == RUNNING)
            {
                AppUtils.logEntry(4903446252387531512L, new Object[0]);
                // The half-written index file is dropped because the restart writes a new one.
                this.discardPendingFile();
            }
            else
            {
                AppUtils.logEntry(-6560801093873211045L, new Object[0]);
            }

            this.reconnectPending = true;
            this.worker.reset();

            return true;
        }

        if(onBusy)
        {
            // From any other state, IDLE included, a true onBusy switches to QUEUED.
            this.state = QUEUED;
        }

        return false;
    }

    // Closes and deletes the pending index file
    private void discardPendingFile()
    {
        try
        {
            this.outStream.close();

            // Deletion is tried only while the connection is open, and closeConnection runs either
            // way.
            if(this.pendingFile.isOpen())
            {
                this.pendingFile.delete();
            }
        }
        catch(Exception e)
        {
            AppUtils.logEntry(1288881958251968952L, new Object[] {e + ""});
        }

        AppUtils.closeConnection(this.pendingFile);
    }

    // Handle a data error with our contacts
    public final void onDataError(String s)
    {
        AppUtils.logEntry(-7241972681016673468L, new Object[] {s + ""});

        // Only errors containing "MessageDataError" are handled. They get errorCode 4, with the
        // title of the last uploaded record as the message.
        if(s != null && s.indexOf("MessageDataError") != -1)
        {
            this.errorCode = 4;
            this.errorMessage = this.lastItemName;

            if(this.state == SYNCING)
            {
                this.endSync(false, FAILED);
                return;
            }

            if(this.state == QUEUED)
            {
                this.state = FAILED;
                return;
            }

            if(this.state == RUNNING)
            {
                this.discardPendingFile();
                this.state = FAILED;
            }
        }
    }

    // Continues the transfer after an acknowledged step
    public final void onDone(String s)
    {
        AppUtils.logEntry(8733417389901102876L, new Object[] {s + ""});

        if(this.state == SYNCING)
        {
            if(this.transport != null)
            {
                AppUtils.logEntry(847566754507534126L, new Object[0]);
                this.transport.advance(4);
            }
        }
        else if(this.state == QUEUED)
        {
            // A queued push ends with this acknowledgement and returns to the ready state.
            this.state = FAILED;
        }
        else if(this.state == RUNNING && this.transport != null)
        {
            AppUtils.logEntry(-1193130562408005851L, new Object[0]);
            this.transport.advance(4);
        }
    }

    // Handle a system failure - cancel the running sync
    public final void onSystemFail(String s)
    {
        AppUtils.logEntry(5278296693834859066L, new Object[] {s + ""});

        if(this.state == SYNCING)
        {
            this.errorMessage = "system fail: " + s;
            this.endSync(false, FAILED);
            return;
        }

        if(this.state == QUEUED)
        {
            this.state = FAILED;
            return;
        }

        if(this.state == RUNNING)
        {
            this.discardPendingFile();
            this.state = FAILED;
        }

    }

    // Handle a disconnect, reset the sync state, then start a new connection
    public final void onDisconnect(String s)
    {
        AppUtils.logEntry(233596940009915186L, new Object[] {s + ""});

        // endSync changes the state only if a full sync was running. ConnectThread connects only
        // from IDLE, so in any other state the new thread returns at once.
        this.endSync(false, IDLE);
        this.startConnectThread();
    }

    // Handles an added contact
    public final void onAdd(Hashtable hashtable)
    {
        if(this.state == SYNCING)
        {
            AppUtils.logEntry(-2645051075119235323L, new Object[0]);
            return;
        }

        if(LicenseStore.isAccountIdEmpty())
        {
            AppUtils.logEntry(5964529706478083363L, new Object[0]);
            return;
        }

        CachedRecord mm = CachedRecord.fromHashtable(hashtable);
        AppUtils.logEntryUnflushed(-1199790660313699273L, new Object[0]);

        this.openStore();

        try
        {
            this.store.putRecord(mm);
        }
        catch(IOException e)
        {
            AppUtils.logEntry(-5145715901573172558L, new Object[] {mm.key + "", e});
            return;
        }
        catch(Throwable e)
        {
            Checks.reportFailure(-4928534789221405632L, new Object[] {mm.key + "", e + ""}, e);
            return;
        }

        // Queue the record for the delayed sync
        this.enqueueChange(mm);

        // On Asha the change waits for DelayedSyncer only. Elsewhere, unless busy, it is also
        // pushed at once in the QUEUED state.
        if(!PlatformDetector.ashaPlatform && !this.queueIfBusy(true))
        {
            this.pendingMode = 0;
            // For an added record the count is its number of keys.
            this.pendingCount = mm.keys.length;
            this.currentName = mm.key;

            this.transport.setCurrentName(mm.key);
            this.transport.advance(4);
        }
    }

    // Drops a removed key and marks the record that used it dirty
    private void handleRemoved(String removedKey)
    {
        if(removedKey == null)
        {
            return;
        }

        AppUtils.logEntry(7491669337208648766L, new Object[] {removedKey + ""});

        // The owning name is looked up before the key is deleted.
        String name = this.store.findSuffix(removedKey);

        this.store.deleteKey(removedKey);

        // A key with no owning name is only deleted, and nothing is queued.
        if(name == null || name.length() == 0)
        {
            return;
        }

        this.store.removeKey(name);
        this.enqueueName(name);
    }

    // Handle a deleted contact from our list
    public final void onDelete(Hashtable hashtable)
    {
        if(this.state == SYNCING)
        {
            AppUtils.logEntry(-1554799682422897184L, new Object[0]);
            return;
        }

        if(LicenseStore.isAccountIdEmpty())
        {
            AppUtils.logEntry(-8350593773644012661L, new Object[0]);
            return;
        }

        CachedRecord deleted = CachedRecord.fromHashtable(hashtable);
        AppUtils.logEntry(2404308183203023097L, new Object[0]);

        this.openStore();

        // A delete that arrives without keys takes them from the stored copy. If loading throws,
        // the incoming record is used as is.
        if(deleted.keys == null || deleted.keys.length == 0)
        {
            try
            {
                deleted = this.store.getRecord(deleted.key);
            }
            catch(IOException e)
            {
                AppUtils.logEntry(7182737465739068684L, new Object[] {deleted.key + "", e});
            }
            catch(Throwable e)
            {
                Checks.reportFailure(523623371114920489L, new Object[] {deleted.key + "", e + ""}, e);
            }
        }

        if(deleted != null)
        {
            try
            {
                this.store.deleteRecord(deleted.key);
            }
            catch(IOException e)
            {
                AppUtils.logEntry(5215170840891190737L, new Object[] {deleted.key + "", e});
            }
            catch(Throwable e)
            {
                Checks.reportFailure(-6738199564029869656L, new Object[]{deleted.key + "", e + ""}, e);
            }

            // Drops any queued change for this key so the delayed sync does not push the deleted
            // record.
            this.removePending(deleted.key);

            for(int i = 0; deleted.keys != null && i < deleted.keys.length; ++i)
            {
                this.handleRemoved(deleted.keys[i]);
            }

            if(!this.queueIfBusy(false))
            {
                // Mode 0x2 carries a negative key count, so a record with 3 keys gives -3.
                SyncTask2 task = new SyncTask2(deleted.key, null, 0x2, deleted.keys != null ? -deleted.keys.length : 0);
                this.worker.submit(task);
                return;
            }
        }
        else
        {
            AppUtils.logEntry(-6111341605321238802L, new Object[] {hashtable + ""});
        }

    }

    // Handles an updated contact
    public final void onUpdate(Hashtable hashtable)
    {
        if(this.state == SYNCING)
        {
            AppUtils.logEntry(7575793663045516332L, new Object[0]);
            return;
        }

        if(LicenseStore.isAccountIdEmpty())
        {
            AppUtils.logEntry(-6460252519819551023L, new Object[0]);
            return;
        }

        CachedRecord newer = CachedRecord.fromHashtable(hashtable);
        CachedRecord mm = null;
        AppUtils.logEntry(4578921830648690913L, new Object[] {newer.key + ""});

        this.openStore();

        try
        {
            mm = this.store.getRecord(newer.key);
        }
        catch(IOException e)
        {
            AppUtils.logEntry(-6285164547433942520L, new Object[] {newer.key + "", e});
        }
        catch(Throwable e)
        {
            Checks.reportFailure(-1749709238429138399L, new Object[] {newer.key + "", e + ""}, e);
        }

        boolean incomingDiff;

        if(mm != null && mm.hash != null)
        {
            // On Asha an update without a hash keeps the stored one, so it counts as unchanged.
            if(PlatformDetector.ashaPlatform && newer.hash == null)
            {
                newer.hash = mm.hash;
            }

            incomingDiff = !mm.hash.equals(newer.hash);
        }
        else
        {
            // With no stored hash, any incoming hash counts as a change.
            incomingDiff = newer.hash != null;
        }

        try
        {
            // The new version is stored before diffing; the diff uses mm, the copy loaded earlier.
            this.store.putRecord(newer);
        }
        catch(IOException e)
        {
            AppUtils.logEntry(757050775953727388L, new Object[] {newer.key + "", e});
            return;
        }
        catch(Throwable e)
        {
            Checks.reportFailure(3864444195860558361L, new Object[]{newer.key + "", e + ""}, e);
            return;
        }

        Vector added = new Vector();
        Vector removed = new Vector();

        CachedRecord.diff(mm, newer, added, removed);
        // The record is queued for the delayed sync when its hash changed or keys were added.
        // Removed keys alone only go through handleRemoved.
        if(incomingDiff || added.size() > 0)
        {
            this.enqueueChange(newer);
        }

        int r = removed.size();

        for(int i = 0; i < r; ++i)
        {
            this.handleRemoved((String) removed.elementAt(i));
        }

        // A version change on a known record refreshes everything.
        if(mm != null && AppUtils.stringsDiffer(mm.version, newer.version))
        {
            MainController.getInstance().refreshAll();
        }

        // Without a hash change nothing is pushed now, even if keys changed.
        if(!incomingDiff)
        {
            AppUtils.logEntry(-1587041578059542117L, new Object[0]);
            return;
        }

        if(!this.queueIfBusy(true))
        {
            this.pendingMode = 0x1;
            // For example, 2 keys added and 1 removed give 1.
            this.pendingCount = added.size() - removed.size();
            this.transport.setCurrentName(newer.key);
            this.currentName = newer.key;
            this.transport.advance(4);
        }

    }

    // Handles a record received from the transport
    public final void onRemoveBatch(Hashtable hashtable)
    {
        this.uploadItem(CachedRecord.fromHashtable(hashtable));
    }

    // Called when the transport has sent everything
    public final void resumeSync()
    {
        if(this.state == SYNCING)
        {
            // Success is reported only if the counters were written.
            boolean success = false;

            try
            {
                this.saveCounters();
                success = true;
            }
            catch(Exception e)
            {
                this.errorMessage = e.getMessage();
            }
            finally
            {
                this.endSync(success, FAILED);
            }

            return;
        }

        if(this.state == QUEUED)
        {
            if(this.setState(FAILED))
            {
                return;
            }

            // Unlike the task in uploadItem, this task carries no record key.
            SyncTask2 task = new SyncTask2(this.currentName, null, this.pendingMode, this.pendingCount);
            this.worker.submit(task);

            return;
        }

        if(this.state == RUNNING)
        {
            try
            {
                // The new index is swapped in even if the counters cannot be saved.
                this.saveCounters();
            }
            catch(Exception ignored) { }

            this.swapIndexFiles();

            boolean start;

            // Lock manipulated across threads
            synchronized(this.queueLock)
            {
                // The flag is read and cleared under queueLock, the lock that enqueueChange and
                // DelayedSyncer also use.
                start = this.reindexNeeded;
                this.reindexNeeded = false;
            }

            // If a restart was requested during the pass, it takes over here and the store stays
            // open.
            if(this.setState(FAILED))
            {
                return;
            }

            this.closeStore(false);

            if(start)
            {
                MainController main = MainController.getInstance();
                // A reindex requested while this one ran is posted as a new task.
                main.postTask("finished contact reindex", (byte[]) null);
            }
        }
    }

    // Replaces the index file with the freshly written temporary one
    private void swapIndexFiles()
    {
        AppUtils.logEntry(3806600113745308161L, new Object[0]);
        boolean renamed = false;
        FileConnection backup = null;

        // fileLock is also handed out through getFileLock, so other holders never see the index
        // halfway through a swap.
        synchronized(this.fileLock)
        {
            try
            {
                this.outStream.close();
                backup = AppUtils.openFileConnection(CachedRecord.INDEX_PATH, 0x3);
                boolean existed;

                if(existed = backup.exists())
                {
                    // The old index is moved aside first. For example, a time ending in 234 ms
                    // gives WA_pim_index234.
                    backup.rename("WA_pim_index" + System.currentTimeMillis() % 1000L);
                    renamed = true;
                }

                AppUtils.logEntry(8862954593154277005L, new Object[]{this.pendingFile.getURL() + "", "WA_pim_index4"});
                this.pendingFile.rename("WA_pim_index4");
                // Once the new file is in place, a failure while deleting the backup must not roll
                // back.
                renamed = false;

                if(existed)
                {
                    backup.delete();
                }
            }
            catch(Exception e)
            {
                AppUtils.logEntry(7179690262997041564L, new Object[]{e.toString() + ""});

                // A rollback happens only when the old index was moved aside and the new one was
                // not moved in.
                if(renamed)
                {
                    try
                    {
                        backup.rename("WA_pim_index4");
                    }
                    catch(Exception ignored) {}
                }
            }
            finally
            {
                AppUtils.closeConnection(backup);
                AppUtils.closeConnection(this.pendingFile);
            }
        }
    }

    // Ends a running full sync and reports its result
    private void endSync(boolean success, int state)
    {
        // Only a running full sync is ended, so repeated failure paths report just once.
        synchronized(this)
        {
            if(this.state != SYNCING)
            {
                return;
            }

            // The state is set inside the lock; the cleanup below runs outside it.
            this.state = state;
        }

        SyncJob.setSyncState(0);

        this.closeStreams();

        // knownKeys is passed to deleteAllKeys only while the store is open, then released.
        if(this.storeOpened)
        {
            this.store.deleteAllKeys(this.knownKeys);
            this.knownKeys = null;
        }

        // The store is closed with true here, while the reindex path passes false.
        this.closeStore(true);

        this.callback.onMessage(success, this.errorCode, this.errorMessage);
    }

    public final void setFinished()
    {
        this.transport.finish(true);
        AppUtils.logEntry(3362562951040778409L, new Object[0]);

        boolean pending;

        // The ready state and the deferred request are handled in one lock, matching the check in
        // requestSync.
        synchronized(this)
        {
            this.state = FAILED;
            pending = this.deferredStart;
            this.deferredStart = false;
        }

        if(pending)
        {
            // Replays a request stored while connecting, with its flags.
            this.requestSync(this.fullResync, this.hasChanges, this.hasDeletes);
        }

    }

    private void writeItem(CachedRecord mm, DataOutputStream output) throws IOException
    {
        ItemWriter w;
        (w = new ItemWriter()).uid = mm.key;

        // Only the record key is set on the writer. The flush after each record makes a write
        // failure surface in the calling handler.
        ItemWriter.write(w, output);
        this.outStream.flush();
    }

    // Opens the index file for writing; the reindex variant writes to a temporary file
    private void openOutputFile(boolean pendingFile) throws IOException
    {
        String name = CachedRecord.INDEX_PATH;

        if(pendingFile)
        {
            // The reindex writes to INDEX_PATH plus "rendxtmp", and swapIndexFiles renames it
            // later.
            name += "rendxtmp";
        }

        this.pendingFile = AppUtils.openFileForWrite(name);
        this.outStream = this.pendingFile.openDataOutputStream();
    }

    private void closeStreams()
    {
        AppUtils.closeOutput(this.outStream);
        AppUtils.closeConnection(this.pendingFile);
    }

    // Writes the record and byte counts to the counters file
    private void saveCounters() throws IOException
    {
        FileConnection backup = null;
        OutputStream backupOut = null;
        DataOutputStream backupDataOut = null;

        try
        {
            backup = AppUtils.openFileForWrite(CachedRecord.COUNTERS_PATH);
            // Writes from offset 0: recordCount, then byteCount, eight bytes in all.
            backupOut = backup.openOutputStream(0L);
            backupDataOut = new DataOutputStream(backupOut);

            backupDataOut.writeInt(this.recordCount);
            backupDataOut.writeInt(this.byteCount);
            backupDataOut.flush();

            AppUtils.logEntry(-2446304591788980440L, new Object[]{this.recordCount + "", this.byteCount + ""});
        }
        finally
        {
            AppUtils.closeOutput(backupDataOut);
            AppUtils.closeOutput(backupOut);
            AppUtils.closeConnection(backup);
        }

    }

    // Starts the thread that connects the transport, retrying with a growing delay
    private void startConnectThread()
    {
        // Each call starts a new thread, and ConnectThread returns at once unless the state is
        // IDLE.
        ConnectThread thread;
        (thread = new ConnectThread(this, "SAPI contact connect")).start();
    }

    private void enqueueChange(CachedRecord rec)
    {
        synchronized(this.queueLock)
        {
            // The activity time is updated even when changes are dropped, so DelayedSyncer's quiet
            // period starts again.
            this.lastActivity = System.currentTimeMillis();

            if(this.reindexNeeded)
            {
                return;
            }

            if(this.pendingChanges == null)
            {
                this.pendingChanges = new Vector();
            }

            // A newer change for the same key replaces the older one and moves to the end.
            this.removePending(rec.key);
            this.pendingChanges.addElement(rec);

            // More than 50 changes: drop them and request a reindex instead
            if(this.pendingChanges.size() > 50)
            {
                // The 51st distinct change sets this, and later changes are dropped until
                // DelayedSyncer clears it.
                this.reindexNeeded = true;
                this.pendingChanges = null;
                this.pendingNames = null;
                AppUtils.logEntry(-5399065428707246540L, new Object[0]);
                return;
            }

            AppUtils.logEntry(-4275466276733521340L, new Object[] {this.pendingChanges.size() + ""});

            if(this.delayedSyncer == null)
            {
                // The thread is created on first need and clears itself from the owner when it
                // ends.
                this.delayedSyncer = new DelayedSyncer(this);
                this.delayedSyncer.start();
            }
        }
    }

    // Removes a queued change with the same key
    private void removePending(String key)
    {
        // Only the first match is removed, since enqueueChange keeps at most one per key. A null
        // list removes nothing.
        int size = this.pendingChanges != null ? this.pendingChanges.size() : 0;

        for(int i = 0; i < size; ++i)
        {
            CachedRecord m = (CachedRecord) this.pendingChanges.elementAt(i);

            if(!AppUtils.stringsDiffer(m.key, key))
            {
                this.pendingChanges.removeElementAt(i);
                AppUtils.logEntry(8115100897814234035L, new Object[] {this.pendingChanges.size() + ""});
                break;
            }
        }
    }

    // Queues a changed name for the delayed sync
    private void enqueueName(String name)
    {
        synchronized(this.queueLock)
        {
            this.lastActivity = System.currentTimeMillis();

            if(this.reindexNeeded)
            {
                return;
            }

            if(this.pendingNames == null)
            {
                this.pendingNames = new Vector();
            }

            // Names are neither deduplicated nor capped.
            this.pendingNames.addElement(name);
            AppUtils.logEntry(6556006295033328787L, new Object[] {this.pendingNames.size() + ""});

            if(this.delayedSyncer == null)
            {
                this.delayedSyncer = new DelayedSyncer(this);
                this.delayedSyncer.start();
            }
        }
    }

    // Wakes the delayed syncer and records the time
    public final void wakeDelayed()
    {
        DelayedSyncer syncer;

        if((syncer = this.delayedSyncer) != null)
        {
            syncer.wake();
        }

        // A DelayedSyncer created within the next 15000 ms reads this time and starts with a wake
        // pending.
        this.lastSyncEnd = System.currentTimeMillis();
    }

    // Accessors used by the connect and delayed sync threads
    int getState()
    {
        // Not synchronized; ConnectThread calls getState and assignState inside the owner lock.
        return this.state;
    }

    void assignState(int state)
    {
        this.state = state;
    }

    void setTransport(SyncSession transport)
    {
        this.transport = transport;
    }

    SyncSession getTransport()
    {
        return this.transport;
    }

    Object getFileLock()
    {
        return this.fileLock;
    }

    long getLastSyncEnd()
    {
        return this.lastSyncEnd;
    }

    Object getQueueLock()
    {
        return this.queueLock;
    }

    Vector getPendingChanges()
    {
        return this.pendingChanges;
    }

    Vector getPendingNames()
    {
        return this.pendingNames;
    }

    boolean isReindexNeeded()
    {
        return this.reindexNeeded;
    }

    void clearDelayedSyncer(DelayedSyncer syncer)
    {
        this.delayedSyncer = null;
    }

    long getLastActivity()
    {
        return this.lastActivity;
    }

    /**
     * The clear methods ignore their argument.
     */
    void clearPendingChanges(Vector changes)
    {
        this.pendingChanges = null;
    }

    void clearPendingNames(Vector names)
    {
        this.pendingNames = null;
    }

    void clearReindexNeeded(boolean value)
    {
        this.reindexNeeded = false;
    }

    void releaseStore(boolean hasMore)
    {
        // hasMore is not used; the store is always closed with false.
        this.closeStore(false);
    }
}
