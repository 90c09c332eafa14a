/*
 * Tracks a capability bit mask per jid, reading and writing it through a CapabilityCache and two
 * LRU caches, and derives a chat's mask from the masks of its members. Several public entry points
 * only enqueue SendTasks on the key store queue; those tasks call back in through the static do
 * accessors. A check pass runs startCapsCheck, then queryInBatches sends queries in chunks of 20
 * and sets remainingBatches. Each CapResponseTask decrements that count, and when it reaches zero
 * continueCheck either re-queries pending jids, checks deferred jids, or ends the pass and starts
 * E2eCheckTask. pendingByJid links each queried member to the chats waiting on it.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * 分析能力信息，哪个联系人支持加密等
 * <p>
 * Capabilities are represented as 64-bit masks. Queries are sent in batches
 * of at most 20 jids, chats waiting on a member's capabilities are remembered
 * until the response arrives, and responses are parsed in background tasks.
 */
public final class CapabilityManager {
    /**
     * Feature names sent with every capability query. computeCaps maps each of these to a bit, and
     * it also maps voip, encrypt_url and doc_type_pdf, which are not requested here.
     */
    private static String[] encryptFeatures = {
        "encrypt_v2",
        "encrypt_group_gen2",
        "encrypt_image",
        "encrypt_blist",
        "encrypt_audio",
        "encrypt_contact",
        "encrypt_location",
        "encrypt_video",
        "identity_verification"
    };

    private CapabilityCache store;
    private LruCache capsCache;
    private LruCache groupCapsCache;
    private long lastUpdate = 0;
    private Hashtable pendingJids;
    /**
     * Maps a member jid to a Vector of chat jids whose mask waits on that member. CapResponseTask
     * removes the entry when the member answers and then narrows each waiting chat.
     */
    private Hashtable pendingByJid;
    private SafeThread checkThread;
    /**
     * Number of member jids newly added to pendingByJid since the last reset. At 20 or more,
     * checkJids defers jids instead of fetching them.
     */
    private int overflowCount = 0;
    /**
     * Batches still waiting for a response from the latest queryInBatches call. It is -1 after
     * construction or reset.
     */
    private int remainingBatches = -1;
    private Vector retryQueue = new Vector();
    /**
     * Jids that checkJids could not fetch while overflowCount was at its limit. continueCheck
     * rechecks them once all batches have answered.
     */
    private Vector deferredJids = new Vector();
    /**
     * True from startCapsCheck until continueCheck ends the pass. While it is true, startCapsCheck
     * ignores the 12-hour limit and scheduleCheck does nothing.
     */
    private boolean checkRunning = false;

    public CapabilityManager(CapabilityCache cache) {
        pendingJids = new Hashtable();
        capsCache = new LruCache(10);
        groupCapsCache = new LruCache(20);
        pendingByJid = new Hashtable();
        store = cache;
    }

    // queues a capability sync
    public final void requestCapsSync(boolean all) {
        // The task runs startCapsCheck with recent set and, if that returns true, queries every
        // jid in pendingByJid.
        CapsSyncTask task = new CapsSyncTask(this, "AX_CAPS_SYNC", true);
        MainController.getInstance().keyStore.enqueue(task, null);
    }

    // queues a capability refresh for one chat
    public final void notifyGroupUpdate(String jid, boolean soon) {
        // The task runs fetchCaps for this chat, passing soon as the requeue flag.
        CapsGroupUpdateTask task = new CapsGroupUpdateTask(this, "AX_CAPS_GROUP_UPDATE", jid, soon);
        MainController.getInstance().keyStore.enqueue(task, null);
    }

    // queues the task that applies new caps for the specific contact
    private void notifyCapUpdate(String jid, Vector names) {
        CapUpdateNotifTask task = new CapUpdateNotifTask(this, "AX_CAP_UPDATE_NOTIF", jid, names);
        MainController.getInstance().keyStore.enqueue(task, null);
    }

    private void postCapResponse(Hashtable response) {
        CapResponseTask task = new CapResponseTask(this, "AX_CAP_REPSONSE", response);
        MainController.getInstance().keyStore.enqueue(task, null);
    }

    /**
     * Returns false and starts nothing when no pass is running, recent is set, and the last
     * recorded check is under 12 hours (43200000 ms) old. A failure to read that time is logged
     * and the check goes ahead.
     */
    private boolean startCapsCheck(boolean recent) {
        try {
            long last = PrivacyStore.getLastCheck(84);
            if (!checkRunning && recent && last > System.currentTimeMillis() - 43200000l) {
                AppUtils.logEntry(-2676242887257194484L, new Object[0]);
                return false;
            }
        } catch (RecordStoreException e) {
            AppUtils.logEntry(2648087702076578523L, new Object[0]);
        }
        // Set before the favorites work, so a later request with recent set is not held back by
        // the 12-hour limit while this pass runs.
        checkRunning = true;
        Favorites favs = new Favorites();
        favs.load();
        favs.refresh();
        return true;
    }

    /**
     * Queries every member jid currently in pendingByJid. The entries stay in the map until a
     * response for that jid arrives or the last batch clears the map.
     */
    private void queryPendingJids() {
        Enumeration keys = pendingByJid.keys();
        Vector jids = new Vector();
        while (keys.hasMoreElements()) {
            String jid = (String) keys.nextElement();
            jids.addElement(jid);
        }
        AppUtils.logEntry(5927228259574056180L, new Object[]{
            new StringBuffer().append("").append(jids.size()).toString()
        });
        queryInBatches(jids);
    }

    // -- Fetches caps for every jid whose record is invalid or stale
    private void checkJids(Vector jids) {
        if (jids == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < jids.size(); i++) {
            String thisJid = (String) jids.elementAt(i);
            CapRecord cap = getCaps(thisJid);
            // Skips a jid whose record is valid and was either written in the last 12 hours or
            // carries bit 4096. Because getCaps returns the default 4096 record for unknown jids,
            // those are skipped as well.
            if (cap.isValid() && (cap.timestamp >= now - 43200000l || cap.hasFlag(4096l))) {
                continue;
            }
            AppUtils.logEntry(4339136356735667210L, new Object[]{
                new StringBuffer().append("").append(AppUtils.maskJid(thisJid)).toString()
            });
            // overflowCount grows as fetchCaps adds new members to pendingByJid. After 20 such
            // members, the remaining jids wait in deferredJids for continueCheck.
            if (overflowCount >= 20) {
                // We can’t do more right now, store to do later
                deferredJids.addElement(thisJid);
            } else {
                // We can fetch now
                fetchCaps(thisJid, false);
            }
        }
    }

    /**
     * Sets a chat's mask to the AND of the masks of its fresh members, and registers its stale
     * members in pendingByJid. With requeue set, it also queries those stale members right away.
     */
    private void fetchCaps(String jid, boolean requeue) {
        if (jid == null || !KeyManager.isV2Sender(jid)) {
            AppUtils.logEntry(-311158661355868848L, new Object[]{
                new StringBuffer().append("").append(jid).toString()
            });
            return;
        }
        // 2) find the ChatEntry & info
        ChatEntry ce = MainController.getInstance().chatStore.getEntry(jid);
        if (ce == null || ce.info == null) {
            AppUtils.logEntry(1368250362658484646L, new Object[]{
                new StringBuffer().append("").append(jid).toString()
            });
            return;
        }
        // 3) if we already have a valid new record (hasFlag(4096)), skip
        CapRecord existing = getCaps(jid);
        if (existing.isValid() && existing.hasFlag(4096l)) {
            AppUtils.logEntry(-6971053805227359351L, new Object[]{new StringBuffer().append("").append(jid).toString()});
            return;
        }

        // Starts with all bits set so the first fresh member's mask is taken whole. Example: fresh
        // members 0x1003 and 0x1001 leave 0x1001. If it stays -1, no member was fresh and nothing
        // is stored.
        long originalAnd = -1L;
        ChatEntry chatEntry = ce;
        // For a status jid whose info has no names, the info is saved first; if that save fails,
        // the chat is left unchanged.
        if (ChatEntry.isStatusJid(ce.jid) && ce.info.hasNoNames()
                && !MainController.getInstance().chatDb.saveInfo(jid, ce.info)) {
            AppUtils.logEntry(2900807283401160475L, new Object[]{new StringBuffer().append("").append(jid).toString()});
            return;
        }

        // 3) Now safe to call info.copyAllEntries()
        Vector users = ce.info.copyAllEntries();
        Vector groupJids = new Vector();
        // 86400000 ms is 24 hours. A member counts as fresh if its record is newer than this or
        // carries bit 4096.
        long cutoff = System.currentTimeMillis() - 86400000L;
        boolean addFlag = true;

        // 4) For each sub-contact, check if we already have new CAPS within 24h
        for (int i = 0; i < users.size(); i++) {
            String addr = (String) users.elementAt(i);
            if (addr.equals(MainController.getInstance().ownJid))
                continue;  // skip ourselves

            CapRecord rec = getCaps(addr);
            boolean fresh = (rec.timestamp >= cutoff) || rec.hasFlag(4096l);
            if (!fresh) {
                if (requeue) {
                    groupJids.addElement(addr);
                }
                // 5) remember that this chat waits on the member's response
                Vector list = (Vector) pendingByJid.get(addr);
                // A member seen for the first time counts toward overflowCount. The chat is added
                // to a member's list only once, even when fetchCaps runs again for the same chat.
                if (list == null) {
                    overflowCount++;
                    list = new Vector();
                }
                if (!list.contains(jid)) {
                    list.addElement(jid);
                }
                pendingByJid.put(addr, list);

                // A member without the 0x1000 bit keeps the chat from getting it
                addFlag = rec.hasFlag(4096l);
            } else {
                // Fresh => we should AND the flag with its flags
                originalAnd &= rec.caps;
            }
        }

        ChatEntry chatEntry2 = ce;
        if (ChatEntry.isStatusJid(ce.jid)) {
            ce.info.trimNames();
            ce.info.trimAddresses();
        }

        // 6) If 'requeue' is true, query the members whose caps are stale
        if (requeue && groupJids.size() > 0) {
            // Sent as a separate query, so remainingBatches is reset to this query's batch count.
            AppUtils.logEntry(-976079817405673555L, new Object[]{
                new StringBuffer().append("").append(groupJids.size()).toString(),
                new StringBuffer().append("").append(AppUtils.maskJid(jid)).toString()
            });
            queryInBatches(groupJids);
        }

        // 7) Store the combined mask only if it differs from the default
        if (originalAnd != -1L) {
            if (addFlag) originalAnd |= 4096; // set when no member had stale caps
            CapRecord newCap = new CapRecord(originalAnd, System.currentTimeMillis());
            // storeCaps writes only if the bits changed or the stored record is over 6 hours old;
            // the cache is updated either way.
            storeCaps(jid, newCap);
            cacheCaps(jid, newCap);
        }
    }

    // -- Queries the capabilities of a single jid
    public final void requestJidCaps(String jid) {
        // Goes straight to queryInBatches, so remainingBatches is set to 1 for this single query.
        if (jid == null) {
            return;
        }
        Vector jids = new Vector(1);
        jids.addElement(jid);
        queryInBatches(jids);
    }

    /**
     * Splits the jids into chunks of 20 only when more than 20 are given. Example: 45 jids give
     * chunks of 20, 20 and 5 and a remainingBatches of 3, while exactly 20 jids go as one batch.
     */
    private void queryInBatches(Vector allJids) {
        if (allJids.isEmpty()) {
            return;  // nothing to do
        }
        Vector batches = new Vector();
        if (allJids.size() > 20) {
            Vector current = null;
            for (int i = 0; i < allJids.size(); i++) {
                if (i % 20 == 0) {
                    current = new Vector(20);
                    batches.addElement(current);
                }
                current.addElement(allJids.elementAt(i));
            }
        } else {
            batches.addElement(allJids);
        }

        // Set before any batch is sent, because each CapResponseTask decrements it and the one
        // that reaches 0 triggers continueCheck.
        remainingBatches = batches.size();
        for (int i = 0; i < batches.size(); i++) {
            Vector chunk = (Vector) batches.elementAt(i);
            String[] list = new String[chunk.size()];
            chunk.copyInto(list);

            StanzaProcessor proc = MainController.getInstance().getStanzaProcessor();
            if (proc == null) {
                // If we couldn't get a stanza processor, log it and bail out
                AppUtils.logEntry(-5297551761031884976L, new Object[0]);
                return;
            }
            // sendingCaps is raised only while holding sendLock. It is lowered after the send even
            // when the send throws, because the catch handles any Exception.
            synchronized (MainController.getInstance().sendLock) {
                MainController.getInstance().sendingCaps = true;
                try {
                    AppUtils.logEntry(-6516914275134682942L, new Object[]{
                        new StringBuffer().append("").append(list.length).toString(),
                        new StringBuffer().append("").append(encryptFeatures.length).toString()
                    });
                    proc.sendCapabilities(list, encryptFeatures);
                } catch (Exception e) {
                    AppUtils.logEntry(583859135828145255L, new Object[0]);
                }
                MainController.getInstance().sendingCaps = false;
            }
        }
    }

    /**
     * Handles a capability response covering several jids.
     * The results are parsed in a single background task.
     */
    public final void onCapResponse(Hashtable allResults) {
        this.postCapResponse(allResults);
    }

    /**
     * Runs after the last batch of a query has answered. Each call either sends another round of
     * queries or ends the pass, so a pass goes on until nothing is deferred.
     */
    private void continueCheck() {
        if (retryQueue != null && !retryQueue.isEmpty()) {
            // Start a fresh queue and query what is still pending
            retryQueue = new Vector();
            queryPendingJids();
            return;
        }

        // Otherwise, no retries => we continue from deferredJids
        if (this.deferredJids != null && !deferredJids.isEmpty()) {
            // 1) Grab the deferredList into a local, then clear
            Vector localDeferred = this.deferredJids;
            // The field is swapped for a new Vector before checkJids runs. Jids deferred again
            // during this call then collect for the next round instead of in the list being
            // walked.
            this.deferredJids = new Vector();

            // 2) Now feed them into checkJids(...) so we can fetchCaps in the normal logic
            checkJids(localDeferred);
            // Queries the members that fetchCaps just registered, together with any that were
            // already pending.
            queryPendingJids();
            return;
        }

        // No retries and nothing deferred => this pass is done
        AppUtils.logEntry(-5217493915380133949L, new Object[0]);
        // Cleared before scheduleCheck, which does nothing while a pass is marked running.
        this.checkRunning = false;

        try {
            // startCapsCheck compares against this stored time for its 12-hour limit.
            PrivacyStore.setLastCheck(84, System.currentTimeMillis());
        } catch (RecordStoreException e) {
            AppUtils.logEntry(5556394413129351329L, new Object[0]);
        }
        AppUtils.logEntry(-1571730750921993811L, new Object[0]);

        scheduleCheck();
    }

    /**
     * At most one E2eCheckTask runs at a time. That thread clears checkThread when it finishes, so
     * a later pass can start a new one.
     */
    private void scheduleCheck() {
        // If a caps check is in progress, do nothing
        if (checkRunning) {
            return;
        }
        if (checkThread != null && checkThread.isAlive()) {
            // Don't double-start
            return;
        }

        // Build a new thread
        checkThread = new E2eCheckTask(this, "E2E_IV check full e2e", 2);
        if (checkThread != null) {
            checkThread.start();
        }
    }

    /**
     * Handles a capability update for a single jid.
     */
    public final void onCapUpdate(String jid, Vector capList) {
        // This is a single‐jid update, so spawn a small task
        this.notifyCapUpdate(jid, capList);
    }

    /**
     * ANDs newMask into the mask of every v2 chat whose member list contains the given jid. Chats
     * whose record is invalid are left alone.
     */
    private void maskCapsForJid(String compromised, long newMask) {
        Enumeration allEntries = MainController.getInstance().chatStore.entries();
        long now = System.currentTimeMillis();
        while (allEntries != null && allEntries.hasMoreElements()) {
            ChatEntry ce = (ChatEntry) allEntries.nextElement();
            if (!KeyManager.isV2Sender(ce.jid)) continue;

            ChatUser subUsers = ce.info;
            if (subUsers == null) continue;

            // Safety check
            if (ChatEntry.isStatusJid(ce.jid) && ce.info.hasNoNames()
                    && !MainController.getInstance().chatDb.saveInfo(ce.jid, ce.info)) {
                // This returns from the whole method, so chats that come later in the enumeration
                // are not masked.
                AppUtils.logEntry(2900807283401160475L, new Object[]{new StringBuffer().append("").append(ce.jid).toString()});
                return;
            }

            if (subUsers != null) {
                // Check membership in the chat's user list
                subUsers.copyAllEntries();
                if (subUsers.copyAllEntries().contains(compromised)) {
                    CapRecord rec = getCaps(ce.jid);
                    if (rec.isValid()) {
                        long oldCaps = rec.caps;
                        rec.caps = rec.caps & newMask;
                        // The record is written if any bits dropped or it is over 6 hours old.
                        // Example: chat 0x1003 masked with 0x1001 becomes 0x1001.
                        if (rec.caps != oldCaps || isExpired(rec)) {
                            AppUtils.logEntry(-4643726903738968909L, new Object[]{
                                new StringBuffer().append("").append(AppUtils.maskJid(ce.jid)).toString(),
                                new StringBuffer().append("").append(oldCaps).toString(),
                                new StringBuffer().append("").append(rec.caps).toString(),
                                new StringBuffer().append("").append(AppUtils.maskJid(compromised)).toString()
                            });
                            rec.timestamp = now;
                            storeCaps(ce.jid, rec);
                        }
                    }
                }
            }
            ChatEntry chatEntry2 = ce;
            if (ChatEntry.isStatusJid(ce.jid)) {
                ce.info.trimNames();
                ce.info.trimAddresses();
            }
        }
    }

    /**
     * Clears all pending capability queries.
     */
    public final void reset() {
        // Stored and cached masks are kept; only the query bookkeeping is cleared.
        pendingByJid.clear();
        deferredJids.removeAllElements();
        retryQueue.removeAllElements();
        overflowCount = 0;
        remainingBatches = -1;
        checkRunning = false;
    }

    /**
     * Removes a chat from the list of chats waiting on a member's caps.
     */
    public final void removePendingJid(String serverJid, String compromisedJid) {
        // Walks the list backwards so that removing an element does not shift the ones still to be
        // checked. Every copy of the jid is removed, and a list left empty stays in pendingByJid.
        if (serverJid == null || compromisedJid == null) {
            return;
        }
        // get the vector for 'serverJid'
        Vector list = (Vector) pendingByJid.get(serverJid);
        if (list == null) {
            return;  // no pending
        }

        // find and remove
        // manually iterate in case duplicates exist
        for (int i = list.size() - 1; i >= 0; i--) {
            String s = (String) list.elementAt(i);
            if (compromisedJid.equals(s)) {
                list.removeElementAt(i);
            }
        }
    }

    /**
     * Applies allow or deny values to a starting mask. Each known key sets or clears its own bit,
     * a later entry for the same key overrides an earlier one, and unknown keys leave the mask
     * unchanged.
     */
    private static long computeCaps(long original, Vector nodes) {
        long result = original;
        boolean hasPreviousNewFeature = ((result & 4096l) > 0);

        for (int i = 0; i < nodes.size(); i++) {
            StanzaAttribute attr = (StanzaAttribute) nodes.elementAt(i);
            String key = attr.key;   // e.g. "encrypt_v2"
            String val = attr.value;  // "allow" sets the bit, anything else clears it

            long bit;
            if ("encrypt_v2".equals(key)) {
                bit = 1;
            } else if ("encrypt_image".equals(key)) {
                bit = 2;
            } else if ("voip".equals(key)) {
                bit = 4;
            } else if ("encrypt_group_gen2".equals(key)) {
                bit = 8;
            } else if ("encrypt_contact".equals(key)) {
                bit = 64;
            } else if ("encrypt_url".equals(key)) {
                bit = 16;
            } else if ("encrypt_location".equals(key)) {
                bit = 32;
            } else if ("doc_type_pdf".equals(key)) {
                bit = 128;
            } else if ("encrypt_blist".equals(key)) {
                bit = 256;
            } else if ("encrypt_audio".equals(key)) {
                bit = 0x200;
            } else if ("identity_verification".equals(key)) {
                bit = 1024;
            } else if ("encrypt_video".equals(key)) {
                bit = 2048;
            } else if ("encrypt".equals(key)) {
                // known feature without a bit => skip silently
                continue;
            } else {
                // unknown feature => log and skip
                AppUtils.logEntry(2508980242236780920L, new Object[]{
                    new StringBuffer().append("").append(key).toString()
                });
                continue;
            }

            if ("allow".equals(val)) {
                result |= bit;
            } else {
                result &= ~bit;
            }
        }

        // If we had a previous new feature bit, or this new set includes "identity_verification",
        // then mark the 'new format' bit 4096
        if (hasPreviousNewFeature || ((result & 1024l) > 0)) {
            // Example: starting from 0 with encrypt_v2=allow and identity_verification=allow gives
            // 1|1024=1025, and adding 4096 gives 5121. No key maps to 4096, so a starting 4096 bit
            // is never cleared.
            result |= 4096l;
        }

        return result;
    }

    /**
     * A jid with no stored record gets the default record with bit 4096, so it returns at step 2
     * without a scan of its members.
     */
    public final CapRecord getCaps(String jid) {
        // 1) Start from the stored record, else the default record
        CapRecord rec = jid != null ? store.getCapabilities(jid) : null;
        if (rec == null) {
            rec = emptyCaps();
        }

        // Server jids are returned as stored and are never refreshed from members.
        if (ChatEntry.isServerJid(jid)) {
            return rec;
        }

        // 2) If "fresh", return immediately
        if (rec.hasFlag(4096l)) {
            return rec;
        }

        // 3) Not fresh => gather sub-users
        return refreshCaps(jid, rec);
    }

    /**
     * Sets bit 4096 on a chat once every member other than ourselves has it, then stores and
     * caches the chat. A chat with an empty member list also gets the bit.
     */
    private CapRecord refreshCaps(String jid, CapRecord rec) {

        if (jid == null || rec == null) {
            return rec;
        }
        ChatEntry ce = MainController.getInstance().chatStore.getEntry(jid);
        if (ce == null || ce.info == null) {
            return rec;
        }

        ChatEntry chatEntry = ce;
        if (ChatEntry.isStatusJid(ce.jid) && ce.info.hasNoNames()
                && !MainController.getInstance().chatDb.saveInfo(jid, ce.info)) {
            AppUtils.logEntry(183427981125279397L, new Object[]{new StringBuffer().append("").append(jid).toString()});
            return rec;
        }

        Vector alljids = ce.info.copyAllEntries();
        boolean groupGotNewerFirst = true;

        // Inspect each sub-jid's capabilities
        for (int i = 0; i < alljids.size(); i++) {
            String inner = (String) alljids.elementAt(i);
            if (!MainController.getInstance().ownJid.equals(inner)) {
                // getCaps on a member may itself refresh that member when the member lacks the
                // bit.
                CapRecord sub = getCaps(inner);
                if (!sub.hasFlag(4096l)) {
                    groupGotNewerFirst = false;
                    break;
                }
            }
        }

        if (ChatEntry.isStatusJid(jid)) {
            ce.info.trimAddresses();
            ce.info.trimNames();
        }

        if (groupGotNewerFirst) {
            AppUtils.logEntry(-6010020331064985041L, new Object[]{new StringBuffer().append("").append(AppUtils.maskJid(jid)).toString()});
            rec.caps |= 4096l;
            storeCaps(jid, rec);
            cacheCaps(jid, rec);
        }
        return rec;
    }

    /**
     * Default record for unknown jids: caps 4096 and the current time, so it is valid and counts
     * as fresh wherever bit 4096 is tested.
     */
    public static CapRecord emptyCaps() {
        return new CapRecord(4096);
    }

    private void storeCaps(String jid, CapRecord rec) {
        if (rec == null) {
            return;
        }
        // 1a) Pull existing from the store
        CapRecord existing = store.getCapabilities(jid);
        // 1b) If none, store the new one
        if (existing == null) {
            store.putCapabilities(jid, rec);
        } else if (existing.caps != rec.caps) {
            // if the bits changed, overwrite
            store.storeCapabilities(jid, rec);
        } else if (!isExpired(existing)) {
            // same bits & not expired => skip
            return;
        } else {
            // same bits but expired => overwrite
            store.storeCapabilities(jid, rec);
        }
        // 2) Notify when the jid newly gained the 0x1000 bit
        if (existing == null || existing.caps != rec.caps) {
            // Only a change of bits can notify; an expired record rewritten with the same bits
            // does not. Example: a stored 0x0001 replaced by 0x1001 notifies, but 0x1001 replaced
            // by 0x1003 does not.
            if (rec.isValid()) {
                boolean isOldBroken = (existing == null || !existing.hasFlag(4096l));
                boolean isNowFresh = rec.hasFlag(4096l);
                if (isOldBroken && isNowFresh) {
                    AppUtils.logEntry(4916088488835580620L, new Object[]{
                        new StringBuffer().append("").append(jid).toString(),
                        new StringBuffer().append("").append(existing).toString(),
                        new StringBuffer().append("").append(rec).toString()
                    });
                    MainController.getInstance().notifyJidChanged(jid, true);
                }
            }
        }
    }

    /**
     * Group and status jids go to the cache built with 20, and all other jids go to the one built
     * with 10.
     */
    private void cacheCaps(String jid, CapRecord rec) {
        if (ChatEntry.isGroupJid(jid) || ChatEntry.isStatusJid(jid)) {
            groupCapsCache.put(jid, rec);
        } else {
            capsCache.put(jid, rec);
        }
    }

    /**
     * Clears from the jid's mask every bit set in newCaps except 4096, and always clears the
     * invalid bit 0x100000. Example: mask 0x1003 with newCaps 0x1001 becomes 0x1002.
     */
    public final void updateCaps(String jid, long newCaps) {
        CapRecord rec = getCaps(jid);
        long oldBits = rec.caps;

        rec.caps &= ~(newCaps & ~4096L);
        rec.caps &= ~0x100000L;

        // The record is cached before storeCaps runs. storeCaps skips its write when the stored
        // bits match and are under 6 hours old.
        if (rec.caps != oldBits || isExpired(rec)) {
            rec.timestamp = System.currentTimeMillis();
            // update cache
            cacheCaps(jid, rec);
            storeCaps(jid, rec);
        }
    }

    /**
     * 21600000 ms is 6 hours. A null record counts as expired, and a timestamp in the future never
     * expires.
     */
    private static boolean isExpired(CapRecord rec) {
        if (rec == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        long age = now - rec.timestamp;
        final long MAX_AGE = 21600000;
        return (age > MAX_AGE);
    }

    /**
     * These static helpers give the task classes access to private methods and fields; each one
     * forwards to a single member.
     */
    static boolean doStartCheck(CapabilityManager cm, boolean recent) {
        return cm.startCapsCheck(recent);
    }

    static void doQueryPending(CapabilityManager cm) {
        cm.queryPendingJids();
    }

    static void doFetchCaps(CapabilityManager cm, String jid, boolean requeue) {
        cm.fetchCaps(jid, requeue);
    }

    static long doComputeCaps(CapabilityManager cm, long oldCaps, Vector nodes) {
        return computeCaps(oldCaps, nodes);
    }

    static boolean isCapsExpired(CapRecord rec) {
        return isExpired(rec);
    }

    static void doStoreCaps(CapabilityManager cm, String jid, CapRecord rec) {
        cm.storeCaps(jid, rec);
    }

    static void doMaskCaps(CapabilityManager cm, String jid, long caps) {
        cm.maskCapsForJid(jid, caps);
    }

    /**
     * Starts from 0 rather than a stored mask, so features missing from a response end up cleared.
     * CapResponseTask uses this, while CapUpdateNotifTask starts from the jid's current mask.
     */
    static long doComputeAllCaps(CapabilityManager cm, Vector nodes) {
        return computeCaps(0, nodes);
    }

    static void doCacheCaps(CapabilityManager cm, String jid, CapRecord rec) {
        cm.cacheCaps(jid, rec);
    }

    static Hashtable getPendingMap(CapabilityManager cm) {
        return cm.pendingByJid;
    }

    static int decrementBatches(CapabilityManager cm, int dummy) {
        return --cm.remainingBatches;
    }

    static int getBatchesRemaining(CapabilityManager cm) {
        return cm.remainingBatches;
    }

    static int resetOverflow(CapabilityManager cm, int dummy) {
        cm.overflowCount = 0;
        return 0;
    }

    static void doProcessRetries(CapabilityManager cm) {
        cm.continueCheck();
    }

    /**
     * Called by E2eCheckTask at the end of its run so that scheduleCheck can start a new thread.
     */
    static SafeThread clearCheckThread(CapabilityManager cm, SafeThread dummy) {
        cm.checkThread = null;
        return null;
    }
}
