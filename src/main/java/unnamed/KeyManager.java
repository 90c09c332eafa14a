/*
 * Coordinates end-to-end key work for the app as one shared instance: uploading the device's own
 * prekeys, requesting other parties' prekeys, scheduling signed prekey rotation, and answering
 * retry and receipt events. Most public callbacks only wrap their arguments in a named task and
 * hand it to the chat database queue through enqueue. The static accessors at the end expose
 * private state (fetchedKeys, lock, senderRetries, counters and pending flags) to other classes in
 * the package. Network calls go through the StanzaProcessor while holding MainController's lock
 * with its busy flag raised. The fetchedKeys table is shared by the upload and fetch paths, and
 * its "self" entry marks the device's own upload as in flight.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Created once through getInstance. Callers pass this instance into the tasks it enqueues.
 */
public final class KeyManager implements RetryHandler2
{
    /**
     * Created lazily by getInstance and kept for the life of the class.
     */
    private static KeyManager instance;
    /**
     * Config opened under the name "self"; the prekey, identity, session and sender key stores are
     * all reached through it.
     */
    private final Config store;
    /**
     * Cleared together with the other in-memory tables by clearCaches.
     */
    public final unnamed.PendingMessages keyStore;
    /**
     * Set by generateKeys so that at most one GenKeysTask is queued; it is reset only through
     * clearKeyGenPending.
     */
    private boolean keyGenPending;
    /**
     * Set by createAdditionalPreKeys so that repeated calls queue only one
     * CreateAdditionalPreKeysTask; it is reset through clearAdditionalKeysPending.
     */
    private boolean additionalKeysPending;
    /**
     * Maps a jid to Boolean.TRUE once its prekeys have been requested, so the jid is not requested
     * again. The key "self" marks the device's own prekey upload as pending. Entries leave only on
     * a failed batch request or through clearCaches.
     */
    private Hashtable fetchedKeys;
    /**
     * Monitor for senderRetries in registerRetry; other classes reach it through getLock.
     */
    private final Object lock = new Object();
    /**
     * Message key to SenderRetryTask; a later registration for the same key replaces the earlier
     * one.
     */
    private Hashtable senderRetries;
    private boolean rotatePending;
    /**
     * Encrypt task currently queued from preKeyQueue; null means none, which lets
     * updatePreKeyTasks(true) start the next one.
     */
    public EncryptTask preKeyTask;
    /**
     * Same role as preKeyTask, for messages polled from retryQueue.
     */
    private EncryptTask preKeyRetryTask;
    /**
     * Computed in updateRetryState and switched off in the finally block of sendPreKeysToServer.
     */
    private boolean retryEnabled;
    /**
     * Counts upload attempts made while retry was enabled; updateRetryState disables retry once
     * this reaches 2, and reset() sets it back to 0.
     */
    private int failureCount = 0;
    private int retryCount = 0;
    /**
     * lastRotation and nextRotation both start at 0, so isRotationDue is false until
     * setNextRotation stores a larger value.
     */
    private long lastRotation = 0L;
    private long nextRotation = 0L;
    
    /**
     * The global random source is installed before any store is built. updateRetryState runs last
     * because it reads hasPreKeys, which needs the store.
     */
    public KeyManager() {
        super();
        final HashPrngSource randomSource = new HashPrngSource(HashPrng.create("SHA256PRNG"));
        RandomRegistry.install(randomSource);
        this.store = new Config("self");
        this.fetchedKeys = new Hashtable();
        this.keyStore = new unnamed.PendingMessages();
        this.senderRetries = new Hashtable();
        this.updateRetryState();
    }
    
    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized KeyManager getInstance() {
        if (KeyManager.instance == null) {
            KeyManager.instance = new KeyManager();
        }
        return KeyManager.instance;
    }
    
    /**
     * Retry is on when failureCount is below 2 and either the version is below 4 or no prekeys
     * exist. For example, failureCount 1 with version 4 and no prekeys gives true, while
     * failureCount 2 gives false whatever the rest. The result is logged and also returned.
     */
    private boolean updateRetryState() {
        this.retryEnabled = ((!LicenseStore.isVersionAtLeast4() || !this.hasPreKeys()) && this.failureCount < 2);
        AppUtils.logEntry(8261307777259967011L, new Object[] { new StringBuffer().append(this.retryEnabled).toString() });
        return this.retryEnabled;
    }
    
    public final boolean isRetryEnabled() {
        return this.retryEnabled;
    }
    
    public final synchronized boolean isKeyGenPending() {
        return this.keyGenPending;
    }
    
    /**
     * A null task is ignored. Non-null options overwrite the task's own options, while null leaves
     * them as they are.
     */
    public static void enqueue(final SendTask sendTask, final DeliveryOptions options) {
        if (sendTask == null) {
            return;
        }
        if (options != null) {
            sendTask.options = options;
        }
        MainController.getInstance().chatDb.enqueue(sendTask);
    }
    
    /**
     * With true, the next preKeyQueue message is taken; with false, the next retryQueue message is
     * taken. Either happens only when the matching slot is empty, so each queue has at most one
     * task queued from here.
     */
    public final void updatePreKeyTasks(final boolean b) {
        if (b) {
            if (this.preKeyTask == null) {
                this.updatePreKeyTask();
            }
        }
        else if (this.preKeyRetryTask == null) {
            this.updatePreKeyRetryTask();
        }
    }
    
    /**
     * The second byte array is passed last to the task, after both signed prekeys.
     */
    public final void storeSession(final String s, final byte[] array, final byte[] array2, final byte b, final SignedPreKey signedPreKey, final SignedPreKey signedPreKey2) {
        enqueue(new GetPreKeySuccessTask(this, "AX_GETPREKEYSUCCESS", s, array, b, signedPreKey, signedPreKey2, array2), null);
    }
    
    /**
     * Queues the "no prekeys available" outcome for jid s.
     */
    public final void deleteSession(final String s) {
        enqueue(new GetPreKeyNoneTask(this, "AX_GETPREKEYNONE", s), null);
    }
    
    /**
     * Queues a prekey fetch error for jid s with code n.
     */
    public final void recordErrorCode(final String s, final int n) {
        enqueue(new GetPreKeyErrorTask(this, "AX_GETPREKEYERROR", s, n), null);
    }
    
    public final void onData(final byte[] array) {
        enqueue(new SetPreKeySuccessTask(this, "AX_SETPREKEY_SUCCESS", array), null);
    }
    
    public final void setNextRotation(final long nextRotation) {
        this.nextRotation = nextRotation;
    }
    
    /**
     * The comparison is strict: equal values, including both still 0, mean no rotation is due.
     */
    public final boolean isRotationDue() {
        return this.nextRotation > this.lastRotation;
    }
    
    /**
     * A task is queued only if all five conditions hold: not connected, version 4 or later, no
     * prekeys, batch not complete, and nothing pending. Otherwise all five values are logged. The
     * pending flag is set before enqueue, so calls made before the task runs are dropped.
     */
    public final void createAdditionalPreKeys() {
        final boolean online = MainController.getInstance().isConnected();
        final boolean versionAtLeast4 = LicenseStore.isVersionAtLeast4();
        final boolean hasPrekeys = this.store.getPreKeyStore().hasPrekeys();
        final boolean batchComplete = this.store.getPreKeyStore().isBatchComplete(true);
        if (!online && versionAtLeast4 && !hasPrekeys && !batchComplete && !this.additionalKeysPending) {
            final CreateAdditionalPreKeysTask task = new CreateAdditionalPreKeysTask(this, "AX_CREATE_ADDITIONAL_PREKEYS");
            this.additionalKeysPending = true;
            enqueue(task, null);
        }
        else {
            AppUtils.logEntry(-2699380942508034938L, new Object[] { new StringBuffer().append(online).toString(), new StringBuffer().append(versionAtLeast4).toString(), new StringBuffer().append(hasPrekeys).toString(), new StringBuffer().append(batchComplete).toString(), new StringBuffer().append(this.additionalKeysPending).toString() });
        }
    }
    
    public final void onFailure(final int n) {
        enqueue(new SetPreKeyErrorTask(this, "AX_SET_PREKEY_ERROR", n), null);
    }
    
    /**
     * n and retryCount are only logged; the work is done by the SendAddlKeysTask queued by
     * sendAdditionalKeys.
     */
    public final void onEncryptCount(final DeliveryOptions options, final int n) {
        AppUtils.logEntry(-764586900240338846L, new Object[] { new StringBuffer().append(n).toString(), new StringBuffer().append(this.retryCount).toString() });
        this.sendAdditionalKeys(options);
    }
    
    /**
     * For group and status jids the participant in options is logged and used as ackTarget, not
     * the key's jid.
     */
    public final void onRetry(final DeliveryOptions options, final MessageKey key, final byte[] array, final int n) {
        final boolean v2Sender = isV2Sender(key.jid);
        AppUtils.logEntry(-4793240160723347367L, new Object[] { new StringBuffer().append(key).toString(), new StringBuffer().append(v2Sender ? options.participant : key.jid).toString(), new StringBuffer().append(n).toString() });
        final Message block = new Message(key);
        if (v2Sender) {
            block.ackTarget = options.participant;
        }
        // If the send queue already holds a task for this key, only the indicator is switched on
        // and no retry is queued.
        if (MainController.getInstance().sendQueue.hasTask(block.key)) {
            MainController.getInstance().setIndicatorActive(options, true, false);
            AppUtils.logEntry(6424206210962905235L, new Object[] { new StringBuffer().append(key).toString() });
            return;
        }
        // Counts above 4 bypass the task queue: the message is resent directly with retryLevel 4.
        // For example, n = 5 goes here, n = 4 logs a failure and then still queues a task, and n =
        // 2 just queues the task.
        if (4 < n) {
            final Message block2 = new Message(key);
            block2.retryLevel = 4;
            MainController.getInstance().sendMessage(block2, false, new RetryDispatchCallback(this, block2));
            MainController.getInstance().setIndicatorActive(options, true, false);
            return;
        }
        if (4 == n) {
            AppUtils.logEntry(1004971471056408596L, new Object[] { new StringBuffer().append(key).toString(), new StringBuffer().append(key.jid).toString() });
            LicenseStore.logFailure(true, "4 end-to-end retries", null);
        }
        // The options are passed both to the task and to enqueue, so the queued task carries them.
        enqueue(new RetryByTargetTask(this, "AX_RETRY_BY_TARGET", v2Sender, options, key, array, n), options);
    }
    
    public final void onUnknownTags(final DeliveryOptions options, final MessageKey key, final int[] array) {
        enqueue(new UnknownTagReceiptTask(this, "UNKNOWN_TAG_RECEIPT", key, options, array), options);
    }
    
    /**
     * Non-server jids take the plaintext receipt path. Only server jids reach V1ReceiptTask, so
     * the flag passed there is true.
     */
    public final void onEncV1(final DeliveryOptions options, final MessageKey key) {
        final boolean serverJid = ChatEntry.isServerJid(key.jid);
        if (!serverJid) {
            this.onPlaintextOnly(options, key);
        }
        else {
            enqueue(new V1ReceiptTask(this, "AX_V1_RECEIPT", serverJid, key, options), options);
        }
    }
    
    /**
     * Only one-to-one chats are tracked; group and status jids are skipped.
     */
    public final void notifyMessageReceived(final MessageKey key) {
        if (!ChatEntry.isGroupJid(key.jid) && !ChatEntry.isStatusJid(key.jid)) {
            enqueue(new MsgRcvdByTargetTask(this, "AX_MSG_RCVD_BY_TARGET", key), null);
        }
    }
    
    /**
     * The long argument n2 is passed on to RetryServerRejectTask without being read here.
     */
    public final void onRetryReceipt(final MessageKey key, final byte[] array, final int n, final long n2) {
        AppUtils.logEntry(-829534690277163676L, new Object[] { new StringBuffer().append(key).toString(), new StringBuffer().append(n).toString() });
        enqueue(new RetryServerRejectTask(this, "AX_RETRY_SERVER_REJECT", key, n, n2, array), null);
    }
    
    public final void onPlaintextOnly(final DeliveryOptions options, final MessageKey key) {
        enqueue(new PlaintextReceiptTask(this, "AX_PLAINTEXTRECEIPT", key, options), options);
    }
    
    public final void storeKeyDigest(final byte[] array, final byte b, final byte[] array2, final byte[][] array3, final byte[] array4) {
        enqueue(new GetPreKeyDigestTask(this, "AX_GETPREKEY_DIGEST", b, array, array2, array3, array4), null);
    }
    
    public final void onNotFound() {
        enqueue(new GetDigestNoneTask(this, "AX_GET_DIGEST_NONE"), null);
    }
    
    /**
     * Overdue means no own upload is pending and n is later than the last recorded rotation.
     */
    private boolean isRotationOverdue(final long n) {
        return !this.hasPendingSelfFetch() && n > this.lastRotation;
    }
    
    public final void onServiceUnavailable() {
        AppUtils.logEntry(2128857273326666949L, new Object[0]);
    }
    
    /**
     * Flushes unsent prekeys first, then uploads at once on the caller's thread rather than
     * through the queue.
     */
    public final void resetSession() {
        final PreKeyStore preKeyStore = this.store.getPreKeyStore();
        preKeyStore.flushUnsent();
        this.sendPreKeysToServer();
    }
    
    public final void sendPreKeys() {
        enqueue(new SendPreKeysTask(this, "AX_SEND_PREKEYS"), null);
    }
    
    /**
     * Uploads the identity public key, the encoded registration id, the latest signed prekey and
     * the stored prekeys in one call. The finally block runs on every exit, including each early
     * return. It closes the iterator and, if retry was enabled, counts a failure, turns retry off
     * and notifies MainController. For example, with failureCount 0 and retry on, any call leaves
     * failureCount at 1 and retry off.
     */
    private void sendPreKeysToServer() {
        PreKeyList openIterator = null;
        try {
            final long currentTimeMillis = System.currentTimeMillis();
            final PreKeyStore preKeyStore = this.store.getPreKeyStore();
            final boolean hasPendingSelfFetch = this.hasPendingSelfFetch();
            // When there are no prekeys or an own upload is already in flight, pending retries are
            // queued instead of uploading.
            if (!preKeyStore.hasPrekeys() || hasPendingSelfFetch) {
                AppUtils.logEntry(-8242849737925489812L, new Object[] { new StringBuffer().append(preKeyStore.hasPrekeys()).toString(), new StringBuffer().append(hasPendingSelfFetch).toString() });
                this.sendPendingRetries();
                return;
            }
            // The iterator holds resources until closed, which the finally block does whatever
            // path is taken.
            openIterator = preKeyStore.openIterator();
            if (openIterator.getNumElems() <= 0) {
                AppUtils.logEntry(-3145861049875347170L, new Object[] { new StringBuffer().append(openIterator.getNumElems()).toString() });
                return;
            }
            final byte[] ownPublicKey = this.getOwnPublicKey();
            final byte[] encodePublicKey = ByteUtils.encodePublicKey(this.store.getRegistrationId());
            final SignedPreKey signedPreKey = this.store.getIdentityStore().getLatestPayload();
            final StanzaProcessor stanzaProcessor = MainController.getInstance().getStanzaProcessor();
            if (stanzaProcessor == null) {
                AppUtils.logEntry(-4097604756247164359L, new Object[0]);
                return;
            }
            // "self" is marked before the upload so that hasPendingSelfFetch reports it. This
            // method does not remove the mark, even when the upload throws.
            this.fetchedKeys.put("self", Boolean.TRUE);
            // The busy flag is raised under MainController's lock. Upload exceptions are caught
            // and logged, so the flag is lowered afterwards.
            synchronized (MainController.getInstance().lock) {
                MainController.getInstance().busy = true;
                try {
                    stanzaProcessor.uploadPreKeys(ownPublicKey, encodePublicKey, (byte)5, openIterator, signedPreKey);
                    AppUtils.logEntry(-720520629939126556L, new Object[] { new StringBuffer().append(openIterator.getNumElems()).toString(), new StringBuffer().append(System.currentTimeMillis() - currentTimeMillis).toString() });
                }
                catch (Exception ex) {
                    AppUtils.logEntry(-1892432534016333844L, new Object[] { new StringBuffer().append(ex).toString() });
                }
                MainController.getInstance().busy = false;
            }
        }
        finally {
            if (openIterator != null) {
                openIterator.close();
            }
            if (this.retryEnabled) {
                ++this.failureCount;
                AppUtils.logEntry(2140607260542890669L, new Object[0]);
                this.retryEnabled = false;
                MainController.getInstance().onFailureLimit();
            }
        }
    }
    
    /**
     * Later calls do nothing until the GenKeysTask path resets the flag through
     * clearKeyGenPending.
     */
    public final void generateKeys() {
        if (!this.keyGenPending) {
            final GenKeysTask task = new GenKeysTask(this, "AX_GEN_KEYS");
            this.keyGenPending = true;
            enqueue(task, null);
        }
    }
    
    /**
     * Requests prekeys for a single jid unless it is already in fetchedKeys. The jid is recorded
     * only after the request returns without an exception, so a failed request can be repeated.
     * The jid is masked in every log line.
     */
    public final void sendPreKeysFor(final String s) {
        AppUtils.logEntry(-7487916488193727251L, new Object[] { new StringBuffer().append(AppUtils.maskJid(s)).toString() });
        if (!this.fetchedKeys.containsKey(s)) {
            final String[] array = { s };
            final StanzaProcessor stanzaProcessor = MainController.getInstance().getStanzaProcessor();
            if (stanzaProcessor != null) {
                synchronized (MainController.getInstance().lock) {
                    MainController.getInstance().busy = true;
                    try {
                        stanzaProcessor.requestPreKeys(null, array);
                        this.fetchedKeys.put(s, Boolean.TRUE);
                    }
                    catch (Exception ex) {
                        AppUtils.logEntry(4705252730103683683L, new Object[] { new StringBuffer().append(AppUtils.maskJid(s)).toString(), new StringBuffer().append(ex).toString() });
                    }
                    MainController.getInstance().busy = false;
                }
            }
            else {
                AppUtils.logEntry(180229827220663285L, new Object[] { new StringBuffer().append(AppUtils.maskJid(s)).toString() });
            }
        }
        else {
            AppUtils.logEntry(-6733070936334339456L, new Object[] { new StringBuffer().append(AppUtils.maskJid(s)).toString() });
        }
    }
    
    /**
     * Requests prekeys for many jids in groups of 10. For example, 23 jids give groups of 10, 10
     * and 3, while 10 or fewer are sent as the caller's own vector. The stanza processor is looked
     * up for each group, and a group is skipped with a log when it is null.
     */
    public final void fetchKeysInBatches(final Vector vector) {
        AppUtils.logEntry(-4469288404033446812L, new Object[0]);
        final Vector<Vector<String>> vector2 = new Vector<Vector<String>>();
        if (vector.size() > 10) {
            Vector vector3 = null;
            for (int i = 0; i < vector.size(); ++i) {
                // A new group starts at indices 0, 10, 20 and so on; index 0 always creates
                // vector3 before the first add.
                if (i % 10 == 0) {
                    vector2.addElement(vector3 = new Vector<String>(10));
                }
                vector3.addElement(vector.elementAt(i));
            }
        }
        else {
            vector2.addElement(vector);
        }
        for (int j = 0; j < vector2.size(); ++j) {
            final Vector vector4 = vector2.elementAt(j);
            final StanzaProcessor stanzaProcessor = MainController.getInstance().getStanzaProcessor();
            if (stanzaProcessor == null) {
                AppUtils.logEntry(-6159246276633517025L, new Object[0]);
            }
            else {
                final Vector<String> vector5 = new Vector<String>();
                for (int k = 0; k < vector4.size(); ++k) {
                    final String s = (String) vector4.elementAt(k);
                    // Jids already requested are skipped, and new ones are marked before the
                    // request so that a later group with the same jid does not repeat it.
                    if (!this.fetchedKeys.containsKey(s)) {
                        this.fetchedKeys.put(s, Boolean.TRUE);
                        vector5.addElement(s);
                    }
                }
                final String[] array = new String[vector5.size()];
                vector5.copyInto(array);
                synchronized (MainController.getInstance().lock) {
                    MainController.getInstance().busy = true;
                    try {
                        stanzaProcessor.requestPreKeys(null, array);
                    }
                    catch (Exception ex) {
                        AppUtils.logEntry(-4620617413652106310L, new Object[] { new StringBuffer().append(ex).toString() });
                        // On failure this group's marks are removed again, so those jids can be
                        // requested later.
                        for (int l = 0; l < array.length; ++l) {
                            this.fetchedKeys.remove(array[l]);
                        }
                    }
                    MainController.getInstance().busy = false;
                }
            }
        }
    }
    
    /**
     * Static and synchronous; a missing stanza processor or a failed request is only logged.
     */
    public static void requestPreKeyDigest() {
        final StanzaProcessor stanzaProcessor = MainController.getInstance().getStanzaProcessor();
        if (stanzaProcessor == null) {
            AppUtils.logEntry(-7283366234853293353L, new Object[0]);
            return;
        }
        synchronized (MainController.getInstance().lock) {
            MainController.getInstance().busy = true;
            try {
                stanzaProcessor.requestPreKeyDigest();
            }
            catch (Exception ex) {
                AppUtils.logEntry(7374968138798936561L, new Object[] { new StringBuffer().append(ex).toString() });
            }
            MainController.getInstance().busy = false;
        }
    }
    
    private void sendAdditionalKeys(final DeliveryOptions deliveryOptions) {
        enqueue(new SendAddlKeysTask(this, "AX_SEND_ADDL_KEYS"), deliveryOptions);
    }
    
    /**
     * The deadline is read from PrivacyStore key 92. If the read fails it stays 0, so the current
     * time exceeds it and a rotation task is queued anyway.
     */
    public final void checkRotateSignedPreKey() {
        long long1 = 0L;
        try {
            long1 = PrivacyStore.getLong(92);
        }
        catch (RecordStoreException ex) {
            AppUtils.logEntry(-7826585011575205395L, new Object[] { new StringBuffer().append(ex).toString() });
        }
        if (System.currentTimeMillis() > long1) {
            enqueue(new RotateSignedPreKeyTask(this, "AX_ROTATE_SIGNED_PREKEY"), null);
        }
    }
    
    public final void onSuccess() {
        enqueue(new RotatePreKeySuccessTask(this, "AX_ROTATE_PREKEY_SUCCESS"), null);
    }
    
    // next signed prekey rotation is due in 30 days
    private static void scheduleRotation() throws RecordStoreException {
        // Stores an absolute deadline in milliseconds, which checkRotateSignedPreKey compares with
        // the current time; other classes reach this through scheduleRotationStatic.
        PrivacyStore.setLong(92, System.currentTimeMillis() + 2592000000L);
    }
    
    public final void onPreKeyFailure(final SignedPreKey signedPreKey, final int n) {
        enqueue(new RotatePreKeyErrTask(this, "AX_ROTATE_PREKEY_ERR", n, signedPreKey), null);
    }
    
    /**
     * Sends a retry receipt carrying attempts + 1 and the encoded registration id, then marks the
     * receipt as sent only if no exception was thrown.
     */
    public final void retryMessage(final Message block) {
        AppUtils.logEntry(-5406188148012528269L, new Object[] { new StringBuffer().append(block.key).toString(), new StringBuffer().append(block.attempts + 1).append(this.hasPendingSelfFetch() ? " pending prekeyset" : "").toString() });
        final StanzaProcessor stanzaProcessor = MainController.getInstance().getStanzaProcessor();
        final byte[] encodePublicKey = ByteUtils.encodePublicKey(this.store.getRegistrationId());
        if (stanzaProcessor == null) {
            AppUtils.logEntry(9138930268135085666L, new Object[] { new StringBuffer().append(block.key).toString() });
            return;
        }
        synchronized (MainController.getInstance().lock) {
            MainController.getInstance().busy = true;
            try {
                stanzaProcessor.sendRetryReceipt(block, block.attempts + 1, encodePublicKey, null);
                MainController.getInstance().receipts.markSent(block.key);
            }
            catch (Exception ex) {
                AppUtils.logEntry(4696981889865234142L, new Object[] { new StringBuffer().append(ex).toString() });
            }
            MainController.getInstance().busy = false;
        }
    }
    
    /**
     * Queued rather than run directly; also reached from sendPreKeysToServer when it does not
     * upload.
     */
    private void sendPendingRetries() {
        AppUtils.logEntry(-1092707669068446658L, new Object[0]);
        enqueue(new SendPendingRetriesTask(this, "AX_SEND_PENDING_RETRIES"), null);
    }
    
    /**
     * True if version 4 or later and the prekey store has records, or if version 3 or later, the
     * identity store has records and the prekey store has prekeys.
     */
    public final boolean hasPreKeys() {
        return (LicenseStore.isVersionAtLeast4() && this.store.getPreKeyStore().hasRecords) || (LicenseStore.isVersionAtLeast3() && this.store.getIdentityStore().hasRecords && this.store.getPreKeyStore().hasPrekeys());
    }
    
    public final boolean hasPendingSelfFetch() {
        return this.fetchedKeys.containsKey("self");
    }
    
    /**
     * Only the version-4 branch of hasPreKeys.
     */
    public final boolean hasLocalPreKeys() {
        return LicenseStore.isVersionAtLeast4() && this.store.getPreKeyStore().hasRecords;
    }
    
    // encoded key without its leading type byte
    private byte[] getOwnPublicKey() {
        // The encoding minus its first byte: an encoding of n bytes gives a result of n - 1 bytes.
        final byte[] encode = this.store.getIdentityKeyPair().getKey().toBytes();
        final byte[] array = new byte[encode.length - 1];
        System.arraycopy(encode, 1, array, 0, array.length);
        return array;
    }
    
    /**
     * Null is returned for a null jid, a missing identity, key or public point. Otherwise the
     * result is element 1 of ByteUtils.split applied to the serialized point with 1 and 32.
     */
    public final byte[] getIdentityKey(final String s) {
        if (s == null) {
            return null;
        }
        final IdentityKeyPair identity = this.store.getIdentity(s);
        final EcPrivateKey ec = (identity != null) ? identity.getKey() : null;
        final EcPublicKey ec2 = (ec != null) ? ec.getPoint() : null;
        if (ec2 != null) {
            return ByteUtils.split(ec2.serialize(), 1, 32)[1];
        }
        return null;
    }
    
    /**
     * Each row is read as a 24-bit integer from offset 0; a null outer array gives null. Other
     * classes reach this through toIntArrayFor.
     */
    private static int[] toIntArray(final byte[][] array) {
        if (array == null) {
            return null;
        }
        final int[] array2 = new int[array.length];
        for (int i = 0; i < array.length; ++i) {
            array2[i] = ByteUtils.readInt24(array[i], 0);
        }
        return array2;
    }
    
    /**
     * An empty queue clears preKeyTask, so the next updatePreKeyTasks(true) polls again.
     */
    public final void updatePreKeyTask() {
        final Message poll = MainController.getInstance().preKeyQueue.poll();
        if (poll != null) {
            this.preKeyTask = this.buildPreKeyTask(poll);
            enqueue(this.preKeyTask, null);
        }
        else {
            this.preKeyTask = null;
        }
    }
    
    /**
     * Same pattern as updatePreKeyTask, for retryQueue and preKeyRetryTask.
     */
    public final void updatePreKeyRetryTask() {
        final Message poll = MainController.getInstance().retryQueue.poll();
        if (poll == null) {
            this.preKeyRetryTask = null;
            return;
        }
        this.preKeyRetryTask = this.buildRetryTask(poll);
        enqueue(this.preKeyRetryTask, null);
    }
    
    /**
     * Group or status messages without an ackTarget get GroupFanoutTask. Every other message,
     * including a group message with ackTarget set, gets a per-message MessageEncryptTask.
     */
    private EncryptTask buildPreKeyTask(final Message block) {
        if (isV2Sender(block.key.jid) && block.ackTarget == null) {
            return new GroupFanoutTask(block, this.store);
        }
        return new MessageEncryptTask(block, this.store);
    }
    
    private EncryptTask buildRetryTask(final Message block) {
        return new MessageDecryptTask(block, this.store);
    }
    
    /**
     * Guarded by lock because senderRetries is also reached from elsewhere through
     * getSenderRetries and getLock.
     */
    public final void registerRetry(final Message block) {
        synchronized (this.lock) {
            this.senderRetries.put(block.key, new SenderRetryTask(this, block));
        }
    }
    
    /**
     * Session store statistics followed by the sender key cache description, joined into one
     * string.
     */
    public final String getDeviceInfo() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.store.getSessionStore().getStats());
        this.store.getSenderKeyStore();
        sb.append(FileSenderKeyStore.describeCaches());
        return sb.toString();
    }
    
    /**
     * Clearing fetchedKeys also drops the "self" mark, so hasPendingSelfFetch becomes false and an
     * upload can run again.
     */
    public final void clearCaches() {
        this.fetchedKeys.clear();
        this.keyStore.clearAll();
        this.senderRetries.clear();
    }
    
    /**
     * Generates a sender key for group s as sent from the own "self" address, using a SHA1PRNG
     * source. The key's bytes become the bundle's seed, and s becomes its jid.
     */
    public final KeyBundle buildKeyBundle(final String s) {
        final ProtocolAddress address = Config.toProtocolAddress("self");
        final SenderKeyName senderKeyName = new SenderKeyName(s, address);
        final byte[] bytes = new SenderKeyGenerator(this.store.getSenderKeyStore()).generate(senderKeyName, HashPrng.create("SHA1PRNG")).getBytes();
        final KeyBundle keyBundle = new KeyBundle();
        keyBundle.setSeed(bytes);
        keyBundle.setJid(s);
        return keyBundle;
    }
    
    /**
     * Does nothing without a chat entry or its info. Otherwise it checks s2 against the group key
     * and stores the resulting matchedGroupKey for chat s.
     */
    public static void setSenderState(final String s, final String s2) {
        final ChatEntry entry = MainController.getInstance().chatStore.getEntry(s);
        if (entry == null || entry.info == null) {
            return;
        }
        entry.info.checkGroupKey(s2);
        MainController.getInstance().chatDb.putSenderKeyHash(s, entry.info.matchedGroupKey);
    }
    
    /**
     * The task is given a vector holding only "self".
     */
    public final void removeSenderKey(final String s) {
        final Vector vector = new Vector();
        vector.addElement("self");
        enqueue(new RemoveSenderKeyTask(this, "AX_REMOVE_SENDER_KEY", s, vector), null);
    }
    
    /**
     * Synchronized, and clears persistent store caches and sessions as well as the failure
     * counter; retryEnabled is left as it is.
     */
    public final synchronized void reset() {
        this.store.clearCaches();
        Config.clearSessions();
        this.failureCount = 0;
    }
    
    public static boolean isV2Sender(final String s) {
        return ChatEntry.isGroupJid(s) || ChatEntry.isStatusJid(s);
    }
    
    /**
     * Maps 2, 3 and 4 to 0, 1 and 2, so the result is n - 2. For example, 3 gives 1, while 5 or 1
     * throws IllegalArgumentException.
     */
    public static int toCiphertextType(final int n) {
        switch (n) {
            case 2: {
                return 0;
            }
            case 3: {
                return 1;
            }
            case 4: {
                return 2;
            }
            default: {
                throw new IllegalArgumentException(new StringBuffer().append("unknown ciphertext type ").append(n).toString());
            }
        }
    }
    
    /**
     * The checks run in order status, group, server; a jid matching none of them gives -1.0.
     */
    public static double getSenderWeight(final String s) {
        if (ChatEntry.isStatusJid(s)) {
            return SenderCategory.STATUS.weight;
        }
        if (ChatEntry.isGroupJid(s)) {
            return SenderCategory.GROUP.weight;
        }
        if (ChatEntry.isServerJid(s)) {
            return SenderCategory.SERVER.weight;
        }
        return -1.0;
    }
    
    /**
     * Only values 0 through 5 count as known.
     */
    public static boolean isKnownType(final byte b) {
        switch (b) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Only 1, 2, 3 and 9 map to a media key constant; every other value, including 0 and 4 through
     * 8, gives null.
     */
    public static byte[] typeDigest(final byte b) {
        switch (b) {
            case 1: {
                return AppConstants.imageKeyBytes;
            }
            case 2: {
                return AppConstants.audioKeyBytes;
            }
            case 3: {
                return AppConstants.videoKeyBytes;
            }
            case 9: {
                return AppConstants.documentKeyBytes;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Static accessors from here to the end give other classes in the package access to private
     * state of the instance passed in.
     */
    static Hashtable getFetchedKeys(final KeyManager keyManager) {
        return keyManager.fetchedKeys;
    }
    
    static Config getStore(final KeyManager keyManager) {
        return keyManager.store;
    }
    
    static void scheduleRotationStatic(final KeyManager keyManager) throws RecordStoreException {
        scheduleRotation();
    }
    
    /**
     * Returns the value just stored.
     */
    static long setLastRotation(final KeyManager keyManager, final long lastRotation) {
        return keyManager.lastRotation = lastRotation;
    }
    
    /**
     * The second argument is ignored: the counter is always set to 0, and 0 is returned.
     */
    static int resetRetryCount(final KeyManager keyManager, final int retryCount) {
        return keyManager.retryCount = 0;
    }
    
    static boolean isRotatePending(final KeyManager keyManager) {
        return keyManager.rotatePending;
    }
    
    /**
     * Always stores false, whatever the argument.
     */
    static boolean clearRotatePending(final KeyManager keyManager, final boolean rotatePending) {
        return keyManager.rotatePending = false;
    }
    
    static void sendPendingRetriesFor(final KeyManager keyManager) {
        keyManager.sendPendingRetries();
    }
    
    /**
     * Always stores false, whatever the argument, which lets createAdditionalPreKeys queue a task
     * again.
     */
    static boolean clearAdditionalKeysPending(final KeyManager keyManager, final boolean additionalKeysPending) {
        return keyManager.additionalKeysPending = false;
    }
    
    static void sendPreKeysToServerFor(final KeyManager keyManager) {
        keyManager.sendPreKeysToServer();
    }
    
    static long getLastRotation(final KeyManager keyManager) {
        return keyManager.lastRotation;
    }
    
    /**
     * Always stores 0, so isRotationDue is false afterwards unless lastRotation is negative.
     */
    static long clearNextRotation(final KeyManager keyManager, final long nextRotation) {
        return keyManager.nextRotation = 0L;
    }
    
    static boolean isRotationOverdueFor(final KeyManager keyManager, final long n) {
        return keyManager.isRotationOverdue(n);
    }
    
    static int[] toIntArrayFor(final KeyManager keyManager, final byte[][] array) {
        return toIntArray(array);
    }
    
    /**
     * Always stores false, which lets generateKeys queue a task again.
     */
    static boolean clearKeyGenPending(final KeyManager keyManager, final boolean keyGenPending) {
        return keyManager.keyGenPending = false;
    }
    
    /**
     * Post-increment: with retryCount 2 it returns 2 and leaves the field at 3.
     */
    static int nextRetryCount(final KeyManager keyManager) {
        return keyManager.retryCount++;
    }
    
    static int getRetryCount(final KeyManager keyManager) {
        return keyManager.retryCount;
    }
    
    static Object getLock(final KeyManager keyManager) {
        return keyManager.lock;
    }
    
    static Hashtable getSenderRetries(final KeyManager keyManager) {
        return keyManager.senderRetries;
    }
}
