/*
 * Runs message, group, profile and file storage work as task objects, either inline on the
 * caller's thread or through a shared queue drained by a background worker thread. Queued methods
 * add a task under lock, add its priority() value to a running weight total, and start a fresh
 * worker if none is alive. Inline methods call runTask, which retries only when told to block, and
 * then read the result from a field on the task. Producers can throttle with waitForCapacity or
 * drain with flush, and other classes in the package reach the queue, worker, weight and blocked
 * flag through static accessors.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MessagingService extends FileCache implements ChatDatabase {

    /**
     * Cast to StoredReceiptStore wherever it is handed to a task, so any other type fails there
     * with ClassCastException.
     */
    private final Object store;
    /**
     * Used only by syncNotifications, which hands it to NotifSyncTask.
     */
    private final Cache cache;
    /**
     * Monitor for the queue, worker and pendingBytes in enqueue, waitForCapacity and flush, and
     * the object those two wait on.
     */
    private final Object lock = new Object();
    private Vector queue = new Vector();
    private SafeThread worker = null;
    private boolean blocked = false;
    /**
     * Time in ms when a FileCompactor was last queued; starting at 0 makes the first offline
     * enqueue eligible at once.
     */
    private long lastSendTime = 0;
    /**
     * Cursor into the chat store, so each compaction run picks the next chat in turn.
     */
    private int rotateIndex = 0;
    /**
     * Running total of task weights from enqueue; FileCompactor tasks are not added to it.
     */
    private int pendingBytes = 0;

    public MessagingService(Object store, Cache cache) {
        this.store = store;
        this.cache = cache;
    }

    /**
     * Callers already hold lock, so the nested synchronized re-enters the same monitor.
     */
    private void ensureWorkerRunning() {
        synchronized (lock) {
            if (worker != null) {
                if (worker.isAlive()) return;
                // Reached only when the old worker thread has died; it is logged and then
                // replaced.
                AppUtils.logEntry(-574858137564337461L, new Object[]{});
            }
            worker = new AsyncDbWorker(this, (byte) 0);
            worker.start();
        }
    }

    public final void enqueue(NetTask task) {
        synchronized (lock) {
            queue.addElement(task);
            // The weight is stored on the task itself, so the total can later be reduced by that
            // same amount.
            task.weight = task.priority();
            pendingBytes += task.weight;
            ensureWorkerRunning();
        }
        // Everything past here only concerns scheduling compaction, which is skipped in state
        // three and while connected.
        if (AppState.isStateThree()) return;
        if (!MainController.getInstance().isConnected()) {
            long now = System.currentTimeMillis();
            // 10800000 ms is three hours, so at most one compactor is queued per three hours of
            // offline enqueues.
            if (now - lastSendTime > 10800000L) {
                ChatStore chatStore = MainController.getInstance().chatStore;
                int n = chatStore != null ? chatStore.size() : 0;
                if (n > 0) {
                    // The index advances before use and wraps: with n = 5 and rotateIndex = 4, it
                    // becomes 0, so the first entry is picked next.
                    rotateIndex = (rotateIndex + 1) % n;
                    ChatEntry entry = chatStore.getEntryAt(rotateIndex);
                    String jid = entry != null ? entry.jid : null;
                    if (jid != null) {
                        FileCompactor compactor = new FileCompactor(this, jid, 800, 1000, (StoredReceiptStore)store);
                        // The timestamp moves only when a jid was found, so a null entry lets the
                        // next enqueue try again.
                        lastSendTime = now;
                        synchronized (lock) {
                            queue.addElement(compactor);
                            ensureWorkerRunning();
                        }
                    }
                }
            }
        }
    }

    /**
     * When not blocking, a single run() decides the result and the callback is not invoked here.
     * When blocking, run() is tried four times (i = 1..4), with onComplete called on the first
     * success. After each failure it sleeps 100 + i*1000/40 ms, which gives 125, 150, 175 and 200
     * ms, so four failures cost about 650 ms before false.
     */
    private static boolean runTask(NetTask task, boolean blocking) {
        if (!blocking) {
            return task.run();
        }
        for (int i = 1; i < 5; i++) {
            if (task.run()) {
                if (task.callback != null) task.callback.onComplete();
                return true;
            }
            AppUtils.sleepMs(100 + (i * 1000 / 40));
        }
        return false;
    }

    public final Vector loadGroups() {
        LoadGroupsTask task = new LoadGroupsTask();
        // null means the task failed, as opposed to an empty Vector.
        if (!runTask(task, false)) return null;
        return task.groups;
    }

    public final void startCacheLoad(OutgoingQueue outgoing, ExpiringCache expiring, ChatState state, MessageRanker ranker, boolean flag, ChatEntry entry) {
        runTask(new CacheLoader(outgoing, expiring, this, state, ranker, flag, entry), false);
    }

    public final Message getMessage(MessageKey key, boolean asWebFile) {
        // Passes -1 as the offset when the caller supplies none.
        return getMessage(key, -1L, asWebFile);
    }

    public final Message getMessage(MessageKey key, long offset, boolean asWebFile) {
        GetMessageTask task = new GetMessageTask(key, offset);
        // asWebFile picks the retrying path in runTask.
        if (!runTask(task, asWebFile)) return null;
        return task.message;
    }

    public final ChatState loadMessages(String jid, ChatState state, int pageSize, boolean flag) {
        LoadMessagesTask task = null;
        if (!runTask(task = new LoadMessagesTask(jid, state, pageSize, flag), true)) return null;
        return task.result;
    }

    public final ChatState loadMessages(String jid, ChatState state, int pageSize, boolean flag1, long msgId, boolean flag2) {
        LoadMessagesTask task = new LoadMessagesTask(jid, state, pageSize, flag1, msgId, flag2);
        if (!runTask(task, true)) return null;
        return task.result;
    }

    public final void readPairs(ChatConsumer chatCallback, String jid) {
        runTask(new ReadRecordPairsTask(chatCallback, jid), false);
    }

    public final boolean putMessage(Message msg, Cancelable cancel, DoneCallback cb) {
        // Returns true once the job is queued, not stored; completion is reported through cb. In
        // state three it returns false and nothing is queued.
        if (AppState.isStateThree()) return false;
        enqueue(new PutMessageJob(this, msg, cancel, cb));
        return true;
    }

    public final boolean putMessageAndWait(Message msg, Cancelable cancel, DoneCallback cb) {
        if (AppState.isStateThree()) return false;
        // Runs on the caller's thread with retries, bypassing the queue and the weight total.
        PutMessageJob job = new PutMessageJob(this, msg, cancel, cb);
        if (!runTask(job, true)) return false;
        return true;
    }

    public final boolean compactCache(MessageKey key) {
        if (AppState.isStateThree()) return false;
        // Returns false without queuing when Checks.check, given whether store is set, returns
        // false.
        if (!Checks.check(2269133704214652927L, new Object[0], store != null)) return false;
        CompactCacheTask task = new CompactCacheTask(key, this, (StoredReceiptStore)store);
        enqueue(task);
        return true;
    }

    public final boolean updateStatus(Message msg, boolean flag, DoneCallback cb) {
        // Defaults: flag2 false, flag3 true and a null receipt store.
        return updateStatus(msg, flag, false, true, null, cb);
    }

    /**
     * The store parameter shadows the field, so the task gets the caller's store, which may be
     * null.
     */
    public final boolean updateStatus(Message msg, boolean flag1, boolean flag2, boolean flag3, StoredReceiptStore store, DoneCallback cb) {
        if (AppState.isStateThree()) return false;
        StatusUpdateTask task = new StatusUpdateTask(this, msg, flag1, flag2, flag3, store, cb);
        enqueue(task);
        return true;
    }

    /**
     * No state-three check here, so this is queued in every state and always returns true.
     */
    public final boolean decrementRecipients(Message msg, StoredReceiptStore store, MessageReceipts receipts, StoredReceiptTask task) {
        enqueue(new DecrementRecipientCountTask(msg, store, receipts, task));
        return true;
    }

    public final boolean deleteAll(String jid) {
        if (AppState.isStateThree()) return false;
        enqueue(new DeleteFilesTask(jid));
        return true;
    }

    public final boolean truncate(String jid, DoneCallback cb) {
        if (AppState.isStateThree()) return false;
        enqueue(new TruncateTask(this, jid, cb));
        return true;
    }

    public final boolean putRecord(Message msg, DoneCallback cb) {
        if (AppState.isStateThree()) return false;
        PutRecordData task = new PutRecordData(this, msg, cb);
        enqueue(task);
        return true;
    }

    public final Message loadPendingMessage(MessageKey key) {
        PendingMessageLoader loader = new PendingMessageLoader(key);
        // Uses the retrying path, so a missing message costs about 650 ms of sleeps before null.
        if (!runTask(loader, true)) return null;
        return loader.message;
    }

    public final boolean saveInfo(String jid, ChatUser user) {
        GetGroupInfoTask task = new GetGroupInfoTask(jid, user);
        // The return is runTask's single-attempt result.
        return runTask(task, false);
    }

    public final boolean putGroupSubject(String jid, String subject, DoneCallback cb) {
        if (AppState.isStateThree()) return false;
        PutGroupSubject task = new PutGroupSubject(jid, subject, cb);
        enqueue(task);
        return true;
    }

    public final boolean saveGroupInfo(String groupId, String groupJid, long ts, Vector participants, Vector admins, String topic, DoneCallback cb) {
        enqueue(new PutGroupInfoV2(groupId, groupJid, ts, participants, admins, cb, topic));
        return true;
    }

    public final boolean putSenderKeyHash(String senderJid, String groupJid) {
        // Retries up to four times on the caller's thread.
        return runTask(new PutGroupSenderKeyHash(senderJid, groupJid), true);
    }

    public final boolean updateGroupParticipant(String jid, String jid2, String blob, DoneCallback cb) {
        if (AppState.isStateThree()) return false;
        enqueue(new GroupParticipantUpdater(this, jid, jid2, blob, cb));
        return true;
    }

    public final boolean addGroupParticipants(String jid, Hashtable entries, DoneCallback cb) {
        enqueue(new AddGroupParticipantsTask(jid, entries, cb));
        return true;
    }

    public final boolean writeGroupParticipants(String jid, Vector entries, DoneCallback cb) {
        enqueue(new GroupParticipantsWriter(jid, entries, cb));
        return true;
    }

    public final String createTempGroup(String name, Vector avatarParts, Contact2 public_key) {
        // Runs once, inline, with a null callback; the result is a String the task produces, or
        // null on failure.
        PutTempGroup task = new PutTempGroup(null, name, avatarParts, public_key, false, null);
        if (!runTask(task, false)) return null;
        return task.result;
    }

    public final String createTempGroup(String name, Vector participants) {
        PutTempGroup t = new PutTempGroup(null, name, participants, null, true, null);
        if (!runTask(t, false)) return null;
        return t.result;
    }

    public final boolean createTempGroupAsync(String name, String creator, Vector participants, DoneCallback cb) {
        // The asynchronous form passes name first and creator second, while the synchronous forms
        // pass null first.
        enqueue(new PutTempGroup(name, creator, participants, null, true, cb));
        return true;
    }

    public final boolean writeData(ChatId chatId, DoneCallback cb) {
        enqueue(new WriteDataTask(chatId, cb));
        return true;
    }

    public final ChatId loadHeader(long chatId, boolean b) {
        LoadHeaderTask task = new LoadHeaderTask(chatId, b);
        if (!runTask(task, false)) return null;
        return task.header;
    }

    public final boolean copyBackup(MessageKey key, String sourceFile, String destFile, DoneCallback cb) {
        enqueue(new CopyBackupTask(this, key, sourceFile, destFile, cb));
        return true;
    }

    public final boolean migrateTemp(String fileName) {
        enqueue(new MmsTempMigrator(fileName));
        return true;
    }

    public final long removeRecordPosition(String file, String chatJid) {
        NetTask task = IndexRecordUpdater.forRemove(file, chatJid);
        // -1 signals failure, so callers can tell it apart from a valid position.
        if (!runTask(task, false)) return -1;
        return ((IndexRecordUpdater)task).getPosition();
    }

    public final boolean updateRecordIndex(String file, String chatJid, ChatEntry targetChat) {
        NetTask task = IndexRecordUpdater.forUpdate(file, chatJid, targetChat);
        enqueue(task);
        return true;
    }

    public final int countRecords(String file, String chatJid) {
        NetTask task = new IndexRecordCounter(file, chatJid);
        // 0 on failure, the same value as a successful count of no records.
        if (!runTask(task, false)) return 0;
        return ((IndexRecordCounter)task).count;
    }

    public final boolean deleteWebFiles() {
        return runTask(new DeleteWebFilesTask(this), false);
    }

    /**
     * Read without taking lock, so the value may be stale relative to the worker.
     */
    public final int getPendingBytes() {
        return pendingBytes;
    }

    /**
     * Blocks producers while more than 10 tasks are queued, the weight total is above 10240, or
     * blocked is set. With 11 queued tasks it waits, and with 10 tasks and a total of 10240 it
     * returns at once. Each wait lasts at most 60 s, after which a dead worker is restarted before
     * the test repeats, and an interrupt ends the wait early.
     */
    public final void waitForCapacity() {
        synchronized (lock) {
            Vector pending;
            while ((pending = queue).size() > 10 || pendingBytes > 10240 || blocked) {
                AppUtils.logEntry(1562161888435409136L, new Object[]{new StringBuffer().append("").append(blocked).toString(), new StringBuffer().append("").append(pendingBytes).toString(), new StringBuffer().append("").append(pending.size()).toString()});
                try {
                    lock.wait(60000L);
                } catch (InterruptedException e) {
                    break;
                }
                ensureWorkerRunning();
            }
        }
    }

    // Waits until the worker has run every queued task and stopped
    public final void flush() {
        synchronized (lock) {
            // The loop ends only once worker is null and the queue is empty, and this class clears
            // worker only through setWorker.
            while (worker != null || !queue.isEmpty()) {
                // Restarts a dead worker so queued tasks cannot be stranded while flush waits.
                ensureWorkerRunning();
                try {
                    lock.wait(60000L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    public final boolean setProfilePicForContact(String jid, String serialized, String notifyJid, DoneCallback cb) {
        enqueue(new ProfilePicForContactTask(this, jid, serialized, notifyJid, cb));
        return true;
    }

    public final boolean fetchFullProfilePic(String jid, String file, DoneCallback cb) {
        enqueue(new FullProfilePicTask(this, jid, file, cb));
        return true;
    }

    public final boolean putExtendedGroupInfo(String jid, ChatUser info) {
        enqueue(new PutExtendedGroupInfo(jid, info));
        return true;
    }

    public final boolean sendBroadcast(Message msg, String[] agents, Cancelable cancel, DoneCallback cb1, DoneCallback cb2) {
        enqueue(new BroadcastHistoryWriter(this, msg, agents, cancel, cb1, cb2));
        return true;
    }

    public final boolean syncNotifications(String groupJid, boolean force, ErrorCallback cb) {
        enqueue(new NotifSyncTask(this, groupJid, force, cb, cache));
        return true;
    }

    public final boolean submitSync(SyncJob job, GroupParticipant[] participants, int event) {
        enqueue(new SyncTask3(this, job, participants, event));
        return true;
    }

    public final boolean persistPush(boolean flag) {
        enqueue(new PushPersistTask(this, flag));
        return true;
    }

    public final boolean putEncryptedFile(Message msg) {
        // The first task flag is false and there is no cancel handle or callback, unlike
        // putEncryptedWithFlag.
        PutEncryptedJob job = new PutEncryptedJob(msg, false, null, null);
        return runTask(job, true);
    }

    public final boolean putEncryptedWithFlag(Message msg, Cancelable cancel, DoneCallback cb) {
        PutEncryptedJob job = new PutEncryptedJob(msg, true, cancel, cb);
        return runTask(job, true);
    }

    public final Message loadEncryptedStore(RemoteKey key) {
        EncryptedStoreLoadTask task = new EncryptedStoreLoadTask(key, false);
        if (!runTask(task, true)) return null;
        return task.source;
    }

    public final Message loadEncryptedStore(RemoteKey key, boolean flag) {
        // This overload uses the three-argument constructor with true plus the caller's flag.
        EncryptedStoreLoadTask task = new EncryptedStoreLoadTask(key, true, flag);
        if (!runTask(task, true)) return null;
        return task.source;
    }

    public final void deleteEncrypted(boolean flag) {
        DeleteEncryptedTask task = new DeleteEncryptedTask(flag);
        runTask(task, true);
    }

    /**
     * Same task as deleteEncrypted(false).
     */
    public final void deleteAllEncrypted() {
        DeleteEncryptedTask task = new DeleteEncryptedTask(false);
        runTask(task, true);
    }

    /**
     * These static accessors expose private state to other classes in the package; enqueue,
     * waitForCapacity and flush touch the same fields while holding the object returned here.
     */
    static Object getLock(MessagingService service) {
        return service.lock;
    }

    static Vector getTasks(MessagingService service) {
        return service.queue;
    }

    static Vector setTasks(MessagingService service, Vector tasks) {
        return service.queue = tasks;
    }

    static SafeThread getWorker(MessagingService service) {
        return service.worker;
    }

    static SafeThread setWorker(MessagingService service, SafeThread worker) {
        return service.worker = worker;
    }

    static int getPendingWeight(MessagingService service) {
        return service.pendingBytes;
    }

    static int setPendingWeight(MessagingService service, int weight) {
        return service.pendingBytes = weight;
    }

    /**
     * Sets blocked; while it is true, waitForCapacity keeps producers waiting whatever the queue
     * size.
     */
    static boolean setRetrying(MessagingService service, boolean retrying) {
        return service.blocked = retrying;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
     * the same message.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
