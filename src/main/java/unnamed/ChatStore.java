package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class ChatStore {
    private Hashtable entries = new Hashtable();     // jid string -> ChatEntry
    private Vector jids = new Vector();              // jid strings parallel to entries
    private String ownJid;
    private final Cache config;
    public boolean loaded = false;
    private boolean receiptsSuppressed = false;
    private byte mode = 1; // 1=normal, 2=restore, 3=sync
    public long cutoffTime;

    public ChatStore(String ownJid, Cache configCache) {
        this.ownJid = ownJid;
        this.config = configCache;
    }

    public final void setOwnJid(String jid) {
        ownJid = jid;
    }

    public final void loadEntry(ChatDatabase db, ChatEntry entry) {
        // Hydrate entry from database records
        String key = entry.jid;
        if (entry.info != null) {
            db.saveInfo(key, entry.info);
            refreshNotifyFlag(entry);
            if (entry.info.warningCount == 2 || entry.info.warningCount == 1) {
                entry.timestamp = System.currentTimeMillis();
            }
            AppUtils.logEntry(1161365895263962971L,
                new Object[]{new StringBuffer().append(AppUtils.maskJid(key)).toString(), new StringBuffer().append(entry.info.getNameCount()).toString(), new StringBuffer().append(entry.info.displayName).toString(), new StringBuffer().append(entry.info.warningCount).toString()});
            if (entry.isSpecialChat()) {
                entry.info.trimNames();
            }
        }
        ChatState state = new ChatState();
        db.startCacheLoad(MainController.getInstance().sessionHandler, MainController.getInstance().groups, state, new ChatEntryComparator(this, key), receiptsSuppressed, entry);
        Vector msgs = state.messages;
        int count;
        if ((count = msgs.size()) == 0) {
            AppUtils.logEntry(4611500636880623487L, new Object[]{new StringBuffer().append(AppUtils.maskJid(key)).toString()});
            Message synth = new Message(new MessageKey(key, false, ""));
            synth.timestamp = state.lastSeen;
            synth.setText(AppConstants.space);
            entry.updateFrom(synth, ownJid, false);
        } else {
            for (int i = 0; i < count; i++) {
                Message msg = (Message) msgs.elementAt(i);
                if (ChatEntry.isGroupJid(key) && msg.mediaType == 7 && (msg.address == null || msg.address.length() == 0)) {
                    msg.address = entry.info.lastAddress;
                }
                entry.updateFrom(msg, ownJid, false);
            }
        }
        if (entry.timestamp < cutoffTime) RecordMaintenance.buildFlagged(entry); // archived by Archive all, silent since
        entry.bumpSeed();
        entries.put(key, entry);
        int idx;
        if ((idx = jids.indexOf(key)) == -1) {
            jids.addElement(key);
        }
    }

    public final synchronized void loadAll(ChatDatabase db) {
        long start = System.currentTimeMillis();
        Vector stored = db.loadGroups();
        try {
            receiptsSuppressed = ReceiptUtil.isReceiptsSuppressed() || PrivacyStore.getInt(69) == 0;
            cutoffTime = PrivacyStore.getLong(40);
        } catch (RecordStoreException e) {
            AppUtils.logEntry(2035836687098370091L,
                new Object[]{new StringBuffer().append(e).toString()});
        }
        AppUtils.logEntry(6292696493090360103L, new Object[]{new StringBuffer().append(receiptsSuppressed).toString()});
        for (int i = 0; i < stored.size(); i++) {
            loadEntry(db, (ChatEntry) stored.elementAt(i));
        }
        loaded = true;
        if (receiptsSuppressed) ReceiptUtil.resetReceiptSetting();
        long elapsed = System.currentTimeMillis() - start;
        AppUtils.logEntry(6694318555664837348L,
            new Object[]{new StringBuffer().append(entries.size()).toString(), new StringBuffer().append(elapsed).toString()});

        refreshPreviews();
    }

    public final synchronized void readEntries(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            mergeEntry(MessageCodec.readGroupInfo(in));
        }
    }

    private synchronized void mergeEntry(ChatEntry src) {
        AppUtils.logEntryUnflushed(1909251005023726901L,
            new Object[]{new StringBuffer().append(AppUtils.maskJid(src.jid)).toString()});
        ChatEntry existing = getEntry(src.jid);
        if (existing != null) {
            if (existing.unreadCount < 0) existing.unreadCount = 0;
            existing.unreadCount += src.unreadCount;
            if (src.info != null) {
                existing.updateCursor(src.info.lastAddress, src.info.lastSeenMillis, src.info.displayName, src.info.mutedUntilMillis, config);
                existing.info.notifyEnabled = src.info.notifyEnabled;
                String preview;
                if ((preview = existing.getPreview()) == null || preview.length() == 0) {
                    existing.copyFrom(src);
                }
            }
        } else {
            String natJid;
            if ((natJid = ChatSessionManager.getInstance().getUserId()) != null
                    && src.jid.equals(natJid) && src.isIncoming()) {
                src.flags = 0;
                src.unreadCount = 0;
            }
            entries.put(src.jid, src);
            jids.addElement(src.jid);
        }
        if (isRestoring() || isSyncing()) {
            ChatEntry merged = getEntry(src.jid);
            if (isRestoring() && !merged.isSpecialChat() && !merged.isBroadcast()
                    && merged.timestamp < cutoffTime) {
                RecordMaintenance.buildFlagged(merged);
                return;
            }
            if (isSyncing() && merged.isBroadcast()) {
                RecordMaintenance.buildUnflagged(merged);
            }
        }
    }

    public final ChatEntry getEntry(String jid) {
        return (ChatEntry) entries.get(jid);
    }

    private synchronized ChatEntry getOrCreateEntry(String jid, boolean isGroup) {
        ChatEntry e;
        if ((e = (ChatEntry) entries.get(jid)) == null) {
            e = new ChatEntry(jid, isGroup);
            e.unreadCount = 0;
            entries.put(jid, e);
            jids.addElement(jid);
        } else if (isGroup && e.info == null) {
            AppUtils.logEntry(3185126561765015728L, new Object[]{new StringBuffer().append(AppUtils.maskJid(jid)).toString()});
            e.info = new ChatUser();
        }
        return e;
    }

    // --- Operations ---

    public final void onMessage(Message msg) {
        if (ChatEntry.isNewsletterJid(msg.key.jid)) return;
        ChatEntry entry;
        if (msg.key.fromMe && msg.fromOwner && !Message.isBroadcastJid(msg.key.jid)) {
            // Own message: update existing entry only
            entry = getEntry(msg.key.jid);
        } else {
            // Otherwise: create entry if needed
            entry = getOrCreateEntry(msg.key.jid, false);
        }
        if (entry == null) return;
        if (msg.key.fromMe && msg.timestamp < entry.timestamp && !msg.key.id.equals(entry.remoteJid)) return; // an older own message's state change: the row keeps its last message
        entry.updateFrom(msg, ownJid, true);
        if (!msg.skipPreview && (!msg.key.fromMe || !msg.fromOwner)) {
            entry.refreshPreview(false, true, config);
        }
    }

    public final void applyMessage(String jid, Message msg) {
        if (msg != null) {
            ChatEntry entry = getEntry(msg.key.jid);
            entry.updateFrom(msg, ownJid, true);
            entry.refreshPreview(false, true, config);
        } else {
            createFromJid(jid);
        }
    }

    public final void createFromJid(String from) {
        // Synthesize minimal message from JID, feed to onMessage
        Message synth = new Message(new MessageKey(from, false, ""));
        synth.timestamp = System.currentTimeMillis();
        synth.setText(AppConstants.space);
        onMessage(synth);
    }

    public final void updateEntryFlags(MessageKey key, int flags) {
        ChatEntry entry;
        if ((entry = (ChatEntry) entries.get(key.jid)) != null) {
            entry.updateFlags(key, flags);
        }
    }

    public final void setUnreadCount(MessageKey key, int count) {
        ChatEntry e;
        if ((e = (ChatEntry) entries.get(key.jid)) != null) e.unreadCount = count;
    }

    public final synchronized void reset() {
        refreshPreviews(); // name cache reset (the phone book changed): the chats stay, their names are read again
    }

    public final synchronized void removeEntry(String jid) {
        entries.remove(jid);
        jids.removeElement(jid);
    }

    public final void setSendState(String jid, int state) {
        ChatEntry e;
        if ((e = (ChatEntry) entries.get(jid)) != null) e.sendState = state;
    }

    public final void setPendingNick(String jid, String nick, int sendState) {
        ChatEntry e;
        if ((e = (ChatEntry) entries.get(jid)) != null && e.info != null) {
            e.sendState = sendState;
            e.pinned = true;
            e.info.pendingNick = nick;
        }
    }

    public final void refreshPreviews() {
        try {
            long start = System.currentTimeMillis();
            int count = 0;
            Vector sorted = sortedEntries();
            int size = sorted.size();
            for (int i = 0; i < size; i++) {
                ChatEntry e = (ChatEntry) sorted.elementAt(i);
                if (AppState.isStateTwo() || i < 50) {
                    count++;
                    e.refreshPreview(true, false, config);
                } else {
                    if (e.info != null) e.info.secondNick = null;
                    else e.contactName = null;
                }
            }
            if (count > 0) {
                long elapsed = System.currentTimeMillis() - start;
                AppUtils.logEntry(-6976278792965162154L,
                    new Object[]{new StringBuffer().append(count).toString(), new StringBuffer().append(elapsed).toString()});
            }
        } catch (Throwable t) {
            AppUtils.logEntry(1831373809822062272L, new Object[]{t});
        }
    }

    // --- Accessors ---

    public final ChatEntry getEntryAt(int index) {
        if (index >= 0 && index < jids.size()) {
            String jid = (String) jids.elementAt(index);
            return (ChatEntry) entries.get(jid);
        }
        return null;
    }

    public final synchronized Vector sortedEntries() {
        Vector sorted = new Vector(entries.size());
        Enumeration en = entries.elements();
        while (en.hasMoreElements()) {
            ChatEntry e = (ChatEntry) en.nextElement();
            boolean inserted = false;
            for (int i = 0; i < sorted.size(); i++) {
                if (e.compareByTime((ChatEntry) sorted.elementAt(i)) > 0) {
                    sorted.insertElementAt(e, i);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                sorted.addElement(e);
            }
        }
        return sorted;
    }

    public final Enumeration entries() {
        return entries.elements();
    }

    public final int size() {
        return entries.size();
    }

    public final int countIncoming() {
        int count = 0;
        Enumeration en = entries.elements();
        while (en.hasMoreElements()) {
            ChatEntry e;
            if ((e = (ChatEntry) en.nextElement()).isIncoming() && !e.isBroadcast()) count++;
        }
        return count;
    }

    // --- Mode control ---

    public final synchronized void setModeRestore() { mode = 2; }
    public final synchronized void setModeSync() { mode = 3; }
    public final synchronized void setModeNormal() { mode = 1; }

    public final boolean isRestoring() {
        return mode == 2;
    }

    public final boolean isSyncing() {
        return mode == 3;
    }

    public final boolean allSpecialOrBroadcast() {
        Enumeration en = entries.elements();
        while (en.hasMoreElements()) {
            ChatEntry e;
            if (!(e = (ChatEntry) en.nextElement()).isSpecialChat() && !e.isBroadcast()) return false;
        }
        return true;
    }

    public final int copyIncoming(ChatEntry[] out) {
        int count = 0;
        Enumeration en = entries.elements();
        while (en.hasMoreElements()) {
            ChatEntry e;
            if ((e = (ChatEntry) en.nextElement()).isIncoming()) {
                if (count <= 0) out[count] = e;
                count++;
            }
        }
        return count;
    }

    // --- Custom cursor operations ---

    public final String updateCursor(String chatId, String chatType,
                                     long timestamp, String name, long mutedUntil) {
        ChatEntry e = getOrCreateEntry(chatId, true);
        return e.updateCursor(chatType, timestamp, name, mutedUntil, config);
    }

    public final void setStatus(String jid, String subject, Vector statusUpdates) {
        ChatEntry e = getOrCreateEntry(jid, true);
        long now = System.currentTimeMillis();
        e.updateCursor(null, now, subject, now, config);
        int count = statusUpdates != null ? statusUpdates.size() : 0;
        for (int i = 0; i < count; i++) e.info.addName((String) statusUpdates.elementAt(i));
        if (!e.isSpecialChat()) {
            e.info.warningCount = 1;
            AppUtils.logEntry(-4046317251646967083L, new Object[]{new StringBuffer().append(e.timestamp).toString()});
        } else {
            e.info.warningCount = 0;
            e.refreshPreview(true, true, config);
            AppUtils.logEntry(-3108347772082716227L, new Object[]{new StringBuffer().append(e.timestamp).toString()});
        }
    }

    // --- Entry creation ---

    public final ChatEntry createEntry(ChatDatabase db, String jid) {
        return createEntryImpl(db, jid, null, null);
    }

    public final ChatEntry createEntryWith(String jid, String groupJid, String[] admins) {
        return createEntryImpl(null, jid, groupJid, admins);
    }

    private ChatEntry createEntryImpl(ChatDatabase db, String jid,
                                      String groupJidOverride, String[] admins) {
        // Create/update entry for given JID with optional group data
        ChatEntry e = getOrCreateEntry(jid, true);
        long now = System.currentTimeMillis();
        e.updateCursor(null, now, groupJidOverride, now, config);
        e.info.clearNames();
        e.info.clearAddresses();
        if (admins != null) {
            int count = admins.length;
            for (int i = 0; i < count; i++) e.info.addName(admins[i]);
        } else if (Checks.check(-5064368183484627986L, new Object[0], db != null)) {
            db.saveInfo(jid, e.info);
        }
        if (!e.isSpecialChat()) {
            e.info.warningCount = 1;
        } else {
            e.info.warningCount = 0;
            e.refreshPreview(true, true, config);
        }
        return e;
    }

    public final boolean updateName(String jid, String oldName, boolean isAdd, ChatDatabase db) {
        if (isAdd) return changeMember(jid, null, oldName, db);
        return changeMember(jid, oldName, null, db);
    }

    public final boolean changeMember(String jid, String oldName, String newName, ChatDatabase db) {
        ChatEntry e = getOrCreateEntry(jid, true);
        if (e.isSpecialChat() && e.info.hasNoNames() && !db.saveInfo(jid, e.info)) {
            AppUtils.logEntry(3692366125817831855L, new Object[0]);
            return false;
        }
        boolean modified;
        if (oldName == null) {
            modified = e.info.addName(newName);
            if (modified && newName.equals(ownJid)) e.info.notifyEnabled = true;
        } else if (newName == null) {
            modified = e.info.removeName(oldName);
            if (modified && oldName.equals(ownJid)) e.info.notifyEnabled = false;
        } else {
            modified = e.info.replaceName(oldName, newName);
        }
        if (modified && e.isSpecialChat()) e.refreshPreview(true, true, config);
        return modified;
    }

    public final boolean updateMembers(String jid, Hashtable members, ChatDatabase db) {
        if (getEntry(jid) == null) return false;
        if (members == null) return false;
        ChatEntry e = getOrCreateEntry(jid, false);
        if (!e.info.hasNoNames() && !e.info.hasNoAddresses() || db.saveInfo(jid, e.info)) {
            Enumeration keys = members.keys();
            Vector toRemove = new Vector();
            boolean changed = false;
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                boolean isAdmin;
                boolean added;
                if (isAdmin = ChatUser.isAdminEntry(members, key)) {
                    added = e.info.addAddress(key);
                } else {
                    added = e.info.addName(key);
                }
                if (!added) {
                    toRemove.addElement(key);
                } else if (key.equals(ownJid)) {
                    e.info.notifyEnabled = true;
                }
                changed |= added;
            }
            for (int i = 0; i < toRemove.size(); i++) {
                members.remove((String) toRemove.elementAt(i));
            }
            e.info.refreshGroupKey(jid, true);
            return changed;
        }
        AppUtils.logEntry(-8067278503985613684L, new Object[0]);
        return false;
    }

    public final boolean setAddresses(String jid, Vector toRemove, ChatDatabase db) {
        // Batch remove entries; clear notifyEnabled if own jid was among them
        if (getEntry(jid) == null) return false;
        ChatEntry e = getOrCreateEntry(jid, true);
        if (!e.info.hasNoNames() && !e.info.hasNoAddresses() || db.saveInfo(jid, e.info)) {
            boolean changed = e.info.removeEntries(toRemove);
            if (changed && toRemove.contains(ownJid)) e.info.notifyEnabled = false;
            e.info.refreshGroupKey(jid, true);
            return changed;
        }
        AppUtils.logEntry(7941598512444669442L, new Object[0]);
        return false;
    }

    public final void refreshNotifyFlag(ChatEntry entry) {
        Vector names = entry.info.copyNames();
        Vector addrs = entry.info.copyAddresses();
        entry.info.notifyEnabled = (names != null && names.contains(ownJid))
                || (addrs != null && addrs.contains(ownJid));
    }

    private boolean moveNameToAddresses(String jid, String name, ChatDatabase db) {
        if (getEntry(jid) == null) return false;
        ChatEntry e = getOrCreateEntry(jid, true);
        if (!e.info.hasNoNames() && !e.info.hasNoAddresses() || db.saveInfo(jid, e.info)) {
            return e.info.moveNameToAddresses(name);
        }
        AppUtils.logEntry(-7991405610348113269L, new Object[0]);
        return false;
    }

    private boolean removeAddressOf(String jid, String addr, ChatDatabase db) {
        if (getEntry(jid) == null) return false;
        ChatEntry e = getOrCreateEntry(jid, true);
        if (!e.info.hasNoNames() && !e.info.hasNoAddresses() || db.saveInfo(jid, e.info)) {
            return e.info.removeAddress(addr);
        }
        AppUtils.logEntry(-9069635005207261087L, new Object[0]);
        return false;
    }

    private boolean applyBatch(String jid, Vector items, boolean moveToAddr, ChatDatabase db) {
        boolean any = false;
        if (items != null) {
            Vector failed = new Vector();
            for (int i = 0; i < items.size(); i++) {
                boolean ok;
                if (moveToAddr) {
                    ok = moveNameToAddresses(jid, (String) items.elementAt(i), db);
                } else {
                    ok = removeAddressOf(jid, (String) items.elementAt(i), db);
                }
                if (!ok) failed.addElement(new Integer(i));
                any |= ok;
            }
            // Remove from the back so earlier removals don't shift later indexes
            for (int i = failed.size() - 1; i >= 0; i--) items.removeElementAt((Integer) failed.elementAt(i));
        }
        return any;
    }

    public final boolean moveNames(String jid, Vector names, ChatDatabase db) {
        // Batch move names to addresses
        return applyBatch(jid, names, true, db);
    }

    public final boolean removeAddresses(String jid, Vector addrs, ChatDatabase db) {
        // Batch remove from addresses
        return applyBatch(jid, addrs, false, db);
    }

    public final ChatUser getData(String jid, boolean create) {
        if (create) {
            ChatEntry e = getOrCreateEntry(jid, true);
            return e.info;
        }
        ChatEntry e;
        if ((e = (ChatEntry) entries.get(jid)) != null) return e.info;
        return null;
    }

    public final String[] getNames(String jid, ChatDatabase db) {
        ChatUser d = getData(jid, false);
        if (d != null) {
            String[] names = d.toNameArray();
            if (names != null) return names;
        }
        ChatUser stored = new ChatUser();
        if (db.saveInfo(jid, stored)) return stored.toNameArray();
        return null;
    }

    public final Vector nonGroupJids() {
        Vector result = new Vector();
        Enumeration en = entries.elements();
        while (en.hasMoreElements()) {
            ChatEntry e;
            if ((e = (ChatEntry) en.nextElement()).info != null && !e.isSpecialChat()) result.addElement(e.jid);
        }
        return result;
    }

    public final Vector groupJids() {
        Vector result = new Vector();
        Enumeration en = entries.elements();
        while (en.hasMoreElements()) {
            ChatEntry e;
            if ((e = (ChatEntry) en.nextElement()).info != null && e.isSpecialChat()) result.addElement(e.jid);
        }
        return result;
    }

    public final String getDisplayName(String jid, ChatDatabase db) {
        // Resolve display name with fallbacks
        ChatEntry e;
        if ((e = getEntry(jid)) == null) return null;
        String result = null;
        if (e.info != null && e.info.displayName != null && e.info.displayName.length() != 0)
            result = e.info.displayName;
        if (result == null && e.isSpecialChat())
            e.refreshPreview(false, true, config);
        if (result == null && e.contactName != null && e.contactName.length() != 0)
            result = e.contactName;
        if (result == null && e.isSpecialChat() && e.info != null
                && e.info.getNamesOrArchive() == null && db != null
                && db.saveInfo(jid, e.info)) {
            e.refreshPreview(false, true, config);
            if (e.contactName != null && e.contactName.length() != 0)
                result = e.contactName;
        }
        return result;
    }

    public final String resolveName(String jid, boolean queryNetwork) {
        if (jid == null) return "";
        ChatEntry e = (ChatEntry) entries.get(jid);
        if (e != null && e.contactName != null && e.contactName.length() > 0)
            return e.contactName;
        String name = config.getValue(jid);
        if ((name == null || name.length() == 0) && queryNetwork) {
            name = ChatEntry.getDisplayNumber(jid);
        } else if (name != null && e != null) {
            e.contactName = name;
        }
        return name;
    }

    // --- Send state reset ---

    public final void resetSendStates() {
        Enumeration en = entries.elements();
        while (en.hasMoreElements()) {
            ChatEntry e;
            (e = (ChatEntry) en.nextElement()).sendState = 1;
        }
    }
}
