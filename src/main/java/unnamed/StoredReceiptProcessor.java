/*
 * Background thread that first drains any leftover processing file, then repeatedly waits the
 * store's retry delay and processes newly stored receipts.
 */
package unnamed;

final class StoredReceiptProcessor extends SafeThread {
    private final StoredReceiptStore store;

    StoredReceiptProcessor(StoredReceiptStore store, String name, int priority) {
        super(name, 2);
        this.store = store;
    }

    public final void execute() {
        StoredReceiptStore.runProcessRecords(store);
        while (true) {
            AppUtils.sleepMs(StoredReceiptStore.retryDelayOf(store));
            StoredReceiptStore.runProcessStored(store);
        }
    }
}
