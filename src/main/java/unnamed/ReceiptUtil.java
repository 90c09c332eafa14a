/*
 * Sends read receipts and tracks the ones still awaiting acknowledgement. sendPendingReceipts can
 * load older messages before the given ones, then sends them batch by batch. sendReceiptBatch
 * groups each batch's ids by sender, one receipt per group. For each sent receipt, the chat
 * entry's attributes map the sent id to the real id of the last message, and its cache counts
 * outstanding receipts per real id. markReceiptSent reverses one receipt; when the count reaches
 * zero, it updates the database record index.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class ReceiptUtil {
    /**
     * Maximum messages loaded per batch, also used for OldReceiptSender's paging.
     */
    public static int batchSize = 20;
    /**
     * Starts false. UnackedReceiptSender sets it to true at the end of its pass, and
     * StoredReceiptStore processes stored records only while it reads true.
     */
    public static Mailbox receiptsSetting = new Mailbox(Boolean.FALSE);

    /**
     * mmessages must be non-empty, with the newest message last. request is the total expected to
     * be sent, or -1 to count it from the database. The given vector is modified: loaded messages
     * are inserted at its front.
     */
    public static void sendPendingReceipts(Vector mmessages, int request, ChatDatabase db) {
        int size = mmessages.size();
        Message last = (Message) mmessages.elementAt(size - 1);
        // Nothing is sent when the check fails for a last message from a status chat.
        if (!Checks.check(1963870834740723941L, new Object[0], !ChatEntry.isStatusJid(last.key.jid))) return;

        int count = 0;

        // count is how many extra messages to load. Request 5 with 1 message gives count 4.
        // Request -1 with 6 counted records gives request 7 and count 6. A request of 1, or one
        // equal to size, gives 0.
        if (request > 1 && size < request) {
            count = request - size;
        } else if (request == -1) {
            request = db.countRecords(last.key.jid,
                    last.key.id) + 1;
            count = request - 1;
        }

        int srchBatchSize = batchSize;
        // Every batch but the last loads batchSize messages, and the last loads the remainder.
        // Count 45 gives loads of 20, 20 and 5. Count 40 gives a third load of 0, which is
        // skipped. Count 0 sends only the given messages.
        int noOfBatches = count / srchBatchSize + 1;

        ChatState state = null;
        Vector list = mmessages;
        Message end = last;
        int actual = 0;

        String begin = ((Message) mmessages.elementAt(0)).key.id;
        // Loading starts from the key of the oldest given message.
        state = new ChatState(new MessageKey(end.key.jid, false, begin));

        for (int i = 0; i < noOfBatches; i++) {
            int fetchCount = 0;
            if ((i + 1) == noOfBatches) {
                fetchCount = count % srchBatchSize;
            } else {
                fetchCount = srchBatchSize;
            }
            if (fetchCount > 0) {
                state = db.loadMessages(end.key.jid,
                        state, fetchCount, true);
            }
            if (state != null && state.messages != null) {
                // In the first batch, the loaded messages are inserted in order before the
                // caller's messages, so both go out together. Later batches send only what was
                // loaded.
                if (i == 0) {
                    for (int index = state.messages.size() - 1; index >= 0; index--) {
                        list.insertElementAt(state.messages.elementAt(index), 0);
                    }
                } else {
                    list = state.messages;
                }
                state.messages = null;
            }

            if (list != null && list.size() > 0) {
                // send this batch
                end = (Message) list.elementAt(list.size() - 1);
                // Every batch is registered under the id of the original last message, so one
                // outstanding count covers all batches.
                sendReceiptBatch(end, list, last.key.id);
                actual += list.size();
                list = null;
            }
        }
        // A mismatch between expected and sent counts is reported through the check; otherwise the
        // chat and the total are logged.
        if (request != actual) {
            Checks.check(8013117459181092031L,
                    new Object[]{new StringBuffer().append(request).toString(), new StringBuffer().append(actual).toString()}, request == actual);
        } else {
            AppUtils.logEntryUnflushed(-8466486452399254003L,
                    new Object[]{new StringBuffer().append(AppUtils.maskJid(end.key.jid)).toString(),
                    new StringBuffer().append(request).toString()});
        }
    }

    public static void startReadReceiptSend(ChatDatabase db) {
        SafeThread t = new OldReceiptSender("send read receipts setting on", 2, db);
        t.start();
    }

    public static void startUnackedReceiptSend(ChatDatabase db) {
        SafeThread t = new UnackedReceiptSender("send unacked read receipts", 2, db);
        t.start();
    }

    /**
     * Runs when the receipt for mkey is acknowledged. The sent id is mapped back to its real id
     * through attributes, and that id's count in cache drops by one. With three grouped receipts
     * stored as 3, only the third acknowledgement updates the record index and removes the entry.
     */
    public static void markReceiptSent(MessageKey mkey, ChatDatabase db) {
        String msgId = mkey.id;
        String realId = msgId;
        if (!Checks.check(7532799112625815928L, new Object[0], mkey.jid != null))
            return;
        ChatEntry entry = MainController.getInstance().chatStore.getEntry(mkey.jid);
        if (entry == null) {
            AppUtils.logEntry(7451121991488330519L,
                    new Object[]{new StringBuffer().append(AppUtils.maskJid(mkey.jid))
                .toString()});
            return;
        }
        Hashtable rAttribs = entry.attributes;
        String realValue = (String) rAttribs.get(mkey.id);
        if (realValue != null) {
            rAttribs.remove(mkey.id);
            realId = realValue;
        }
        Hashtable cache = entry.cache;
        Integer intObj = (Integer) cache.get(realId);
        if (intObj != null) {
            int recCount = intObj.intValue() - 1;
            if (recCount == 0) {
                db.updateRecordIndex(mkey.jid, realId, entry);
                cache.remove(realId);
            } else {
                cache.put(realId, new Integer(recCount));
            }
        }
    }

    /**
     * Drops the pending-receipt bookkeeping of every chat, so later acknowledgements no longer
     * reach updateRecordIndex.
     */
    public static void clearReceiptState() {
        MainController control = MainController.getInstance();
        Enumeration chatEntries = control.chatStore.entries();
        if (chatEntries != null) {
            while (chatEntries.hasMoreElements()) {
                ChatEntry e = (ChatEntry) chatEntries.nextElement();
                e.cache.clear();
                e.attributes.clear();
            }
        }
    }

    public static boolean isReceiptsSuppressed() {
        boolean res = false;
        try {
            // An unset flag 68 means suppressed; a storage error leaves the result false.
            res = !PrivacyStore.getFlag(68);
        } catch (RecordStoreException e) {
            AppUtils.logEntry(-2843569388793815417L, new Object[]{new StringBuffer().append(e).toString()});
        }
        return res;
    }

    public static void resetReceiptSetting() {
        try {
            PrivacyStore.setFlag(68, true);
        } catch (RecordStoreException e) {
            AppUtils.logEntry(8050734641640713307L,
                    new Object[]{new StringBuffer().append(e).toString()});
        }
    }

    /**
     * Several messages are grouped by sender. A single message is sent alone with an outstanding
     * count of 1.
     */
    private static void sendReceiptBatch(Message last, Vector list, String realId) {
        int numToSend = list.size();
        if (numToSend > 1) {
            Hashtable groups = new Hashtable();
            for (int index = 0; index < numToSend; index++) {
                Message m = (Message) list.elementAt(index);
                if (m.mediaType == 7) continue;
                String key = m.key.jid;
                // In group chats and for status posts, receipts are keyed by participant;
                // otherwise they are keyed by chat jid.
                if (m.participant != null &&
                        (ChatEntry.isGroupJid(m.key.jid) || ChatEntry.isStatusJid(m.participant))) {
                    key = m.participant;
                }
                if (groups.containsKey(key)) {
                    // add to existing entry
                    Vector vec = (Vector) groups.get(key);
                    vec.addElement(m.key.id);
                } else {
                    // new entry
                    Vector vec = new Vector();
                    vec.addElement(m.key.id);
                    groups.put(key, vec);
                }
            }
            sendGroupedReceipts(groups, last, realId);
        } else {
            addReceiptCount(last.key.jid, realId, 1);
            setPendingValue(last.key.jid, last.key.id, realId);
            String key = last.key.jid;
            if (last.participant != null &&
                    (ChatEntry.isGroupJid(last.key.jid) || ChatEntry.isStatusJid(last.participant))) {
                key = last.participant;
            }
            MainController.getInstance().sendReadReceipt(last, key, null);
        }
    }

    private static void sendGroupedReceipts(Hashtable groups, Message last, String realId) {
        // One receipt goes out per sender group, so the outstanding count grows by the number of
        // groups.
        addReceiptCount(last.key.jid, realId, groups.size());
        Enumeration ids = groups.keys();
        while (ids.hasMoreElements()) {
            String senderId = (String) ids.nextElement();
            Vector msgIds = (Vector) groups.get(senderId);
            // A group's last id becomes the receipt's message key, and the earlier ids go in
            // others. Ids a, b, c give key c and others [a, b].
            String[] others = new String[msgIds.size() - 1];
            for (int index = 0; index < msgIds.size() - 1; index++) {
                others[index] = (String) msgIds.elementAt(index);
            }
            Message sendMsg = new Message(new MessageKey(last.key.jid, false,
                    (String) msgIds.elementAt(msgIds.size() - 1)));
            setPendingValue(last.key.jid, sendMsg.key.id, realId);
            // if is status or group msg, send senderid
            boolean isStatusOrGroup = ChatEntry.isStatusJid(last.participant) || ChatEntry.isGroupJid(last.key.jid);
            MainController.getInstance().sendReadReceipt(sendMsg, isStatusOrGroup ? senderId : null, others);
        }
    }

    /**
     * Maps the id a receipt was sent under to realId, for markReceiptSent to resolve later.
     */
    private static void setPendingValue(String jid, String id, String realId) {
        MainController control = MainController.getInstance();
        ChatEntry entry = control.chatStore.getEntry(jid);
        if (!Checks.check(8383615501134078884L, new Object[]{new StringBuffer().append(AppUtils.maskJid(jid)).toString()}, entry != null))
            return;
        Hashtable attribs = entry.attributes;
        attribs.put(id, realId);
    }

    private static void addReceiptCount(String jid, String realId, int delta) {
        MainController control = MainController.getInstance();
        ChatEntry entry = control.chatStore.getEntry(jid);
        if (!Checks.check(3321961108534402289L, new Object[]{new StringBuffer().append(AppUtils.maskJid(jid)).toString()}, entry != null))
            return;
        Hashtable cache = entry.cache;
        Integer intObj = (Integer) cache.get(realId);
        if (intObj != null) {
            cache.put(realId, new Integer(intObj.intValue() + delta));
        } else {
            cache.put(realId, new Integer(delta));
        }
    }
}
