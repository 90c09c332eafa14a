/*
 * On completion, writes the message's receipts into the store's index and cache and notifies the
 * foreground. It also starts a new Task for the message when its attempts changed after this
 * object was created.
 */
package unnamed;

public final class StoredReceiptTask implements DoneCallback {
    private Message receiptInfo;
    private final StoredReceiptStore store;
    private MessageReceipts receipts;
    private int lastValue;

    public StoredReceiptTask(StoredReceiptStore store, Message receiptInfo, MessageReceipts msgRec) {
        this.store = store;
        this.receiptInfo = receiptInfo;
        this.receipts = msgRec;
        lastValue = receiptInfo.attempts;
    }

    public final void onComplete() {
        StoredReceiptStore.updateCacheEntryFor(store, receiptInfo.key.jid, receiptInfo.key.id, receipts);
        MainController.getInstance().tellForeground(receiptInfo, (byte) 11); // its state, as the receipts left it
        if (lastValue != receiptInfo.attempts) {
            Task task = new Task(receiptInfo, null, null);
            task.perform();
        }
    }
}
