/*
 * Sends the receipt for each chat's recorded status message when none is pending, plus an estimate
 * of earlier missed messages. A chat is handled when it has a status time and text and its status
 * id is absent from attributes and cache. After the pass it sets ReceiptUtil.receiptsSetting to
 * true, which lets stored receipts be processed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

final class UnackedReceiptSender extends SafeThread {
    private final ChatDatabase receiptSender;

    UnackedReceiptSender(String name, int priority, ChatDatabase receiptSender) {
        super(name, 2);
        this.receiptSender = receiptSender;
    }

    // returns whether the status message was found and its receipts were sent
    private boolean sendMessage(ChatEntry entry) {
        // not a special chat, has receipt, no receipt picked
        long prevTime = entry.lastSeenTime;
        long statusTime = entry.statusTime;

        Vector list = new Vector();
        String realId = entry.statusText;
        Message msg = receiptSender.getMessage(new MessageKey
                (entry.jid, false, realId), statusTime, false);
        if (msg != null) {
            list.addElement(msg);

            // noOfMissed becomes sendPendingReceipts' request. It is -1 when lastSeenTime is unset
            // or not earlier than statusTime, which makes that method count records. Otherwise it
            // is the gap divided by 64, so a gap of 640 asks for 10 messages.
            int noOfMissed = -1;
            long diff = 0;
            if (prevTime != -1) {
                diff = statusTime - prevTime;
            }
            if (diff > 0) {
                noOfMissed = (int) diff / 64;
            }
            ReceiptUtil.sendPendingReceipts(list, noOfMissed, receiptSender);
            return true;
        }
        return false;
    }

    public final void execute() {
        MainController control = MainController.getInstance();
        Enumeration chatEntries = control.chatStore.entries();

        int unackedChats = 0;
        if (chatEntries != null) {
            while (chatEntries.hasMoreElements()) {
                ChatEntry entry = (ChatEntry) chatEntries.nextElement();
                // A status id found in attributes or cache already has a receipt pending, so the
                // chat is skipped.
                if (entry.isSpecialChat() ||
                        entry.statusTime == -1 ||
                        entry.statusText == null ||
                        entry.attributes.containsKey(entry.statusText) ||
                        entry.cache.containsKey(entry.statusText)) {
                    continue;
                }
                if (sendMessage(entry)) {
                    unackedChats++;
                }
            }
        }
        AppUtils.logEntryUnflushed(2404722027050946955L,
                new Object[]{new StringBuffer().append(unackedChats).toString()});
        ReceiptUtil.receiptsSetting.exchange(Boolean.TRUE);
    }
}
