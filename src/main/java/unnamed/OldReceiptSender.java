/*
 * Sends read receipts, on a background thread, for incoming messages of the last day. For each
 * one-to-one chat active since the cutoff, it loads messages newer than the cutoff from the chat
 * database one batch at a time. It drops outgoing messages and passes the rest to
 * ReceiptUtil.sendPendingReceipts. The first non-empty batch of a chat also updates the chat
 * entry's status through removeRecordPosition.
 */
package unnamed;

import java.util.Enumeration;

final class OldReceiptSender extends SafeThread {
    private final ChatDatabase receiptSender;

    OldReceiptSender(String name, int priority, ChatDatabase receiptSender) {
        super(name, 2);
        this.receiptSender = receiptSender;
    }

    // assumes receipts settings is on
    public final void execute() {
        MainController control = MainController.getInstance();
        Enumeration chatEntries = control.chatStore.entries();

        long curTime = System.currentTimeMillis();
        // The cutoff is 24 hours before now. Chats last active at or before it are skipped, and
        // only messages after it are loaded.
        long time = (curTime - 86400000L);

        int unackedChats = 0;
        int unackedMsgs = 0;
        int processedChats = 0;
        String logTS = TimeFormatter2.formatDateTime(time);

        if (chatEntries != null) {
            while (chatEntries.hasMoreElements()) {
                ChatEntry entry = (ChatEntry) chatEntries.nextElement();
                // Only one-to-one chats newer than the cutoff count toward unackedChats.
                if (entry.isSpecialChat() ||
                        ChatEntry.isGroupJid(entry.jid) ||
                        entry.timestamp <= time) {
                    continue;
                }
                unackedChats++;
                boolean hasSent = false;

                int actual = 0;
                ChatState state = null;
                while (true) {
                    actual = 0;
                    // Dropping the previous batch's vector lets it be released before the next
                    // load; state still carries the position to continue from.
                    if (state != null) {
                        state.messages = null;
                    }
                    state = receiptSender.loadMessages(entry.jid,
                            state, ReceiptUtil.batchSize, true, time, false);
                    if (state.messages == null ||
                            state.messages.size() <= 0) {
                        break;
                    }

                    // actual keeps the count before outgoing messages are removed, so the
                    // full-batch test below sees what the database returned.
                    actual = state.messages.size();
                    // don't send receipts for outgoing !!
                    for (int index = actual - 1; index >= 0; index--) {
                        Message m = (Message) state.messages.elementAt(index);
                        if (m.key.fromMe) {
                            state.messages.removeElementAt(index);
                        }
                    }

                    if (state.messages.size() > 0) {
                        // Only the first batch of a chat with incoming messages bumps
                        // processedChats and records the status from its last message.
                        if (!hasSent) {
                            processedChats++;
                            int index = state.messages.size() - 1;
                            Message last = (Message) state.messages.elementAt(index);
                            long realVal = receiptSender.removeRecordPosition(entry.jid, last.key.id);
                            entry.setStatus(realVal, last.key.id);
                            hasSent = true;
                        }
                        // request equals the vector size, so sendPendingReceipts loads nothing
                        // more and sends exactly these messages.
                        ReceiptUtil.sendPendingReceipts(state.messages, state.messages.size(), receiptSender);
                        unackedMsgs += state.messages.size();
                    }
                    // Another batch is fetched only when lastTime is positive and the batch was
                    // full. With batchSize 20, a batch of 20 continues and a batch of 13 ends the
                    // chat.
                    if (state != null && state.lastTime > 0) {
                        if (actual != ReceiptUtil.batchSize) break;
                        // else fetch the next batch(if any):
                    } else {
                        break;
                    }
                }
            }
        }
        AppUtils.logEntry(-2597386734154490883L,
                new Object[]{new StringBuffer().append(unackedChats).toString(),
                new StringBuffer().append(logTS)
                .toString(), new StringBuffer().append(unackedMsgs)
                .toString(), new StringBuffer().append(processedChats)
                .toString()});
    }
}
