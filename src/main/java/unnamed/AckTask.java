/*
 * Records a receipt in the StoredReceiptStore cache for the wrapped message's jid and id when the
 * task is dispatched, then runs the normal task dispatch.
 */
package unnamed;

public final class AckTask extends Task {
  private byte receiptType;
  private String messageId;
  private long timestamp;
  private boolean deliverPending;
  private boolean readPending;
  private boolean cancelled;
  private final StoredReceiptStore store;

  public AckTask(StoredReceiptStore store, Message msg, DeliveryOptions listener, int[] priority, byte receiptType, String messageId, long timestamp) {
    super(msg, listener, priority);
    this.store = store;
    this.receiptType = receiptType;
    this.messageId = messageId;
    this.timestamp = timestamp;
  }

  /**
   * Sets the cancelled flag only; the argument is never read.
   */
  public final void cancel(boolean flag) {
    this.cancelled = true;
  }

  public final void dispatch() {
    // Types 3 and 2 first record each lower type whose pending flag is set, then the task's own
    // type.
    if(!this.cancelled) {
      if(this.receiptType == 3) {
        if(this.readPending) {
          StoredReceiptStore.updateCacheFor(this.store, (byte)2, message.key.jid, message.key.id, this.messageId, this.timestamp);
        }
        if(this.deliverPending) {
          StoredReceiptStore.updateCacheFor(this.store, (byte)1, message.key.jid, message.key.id, this.messageId, this.timestamp);
        }
      } else if(this.receiptType == 2 && this.deliverPending) {
        StoredReceiptStore.updateCacheFor(this.store, (byte)1, message.key.jid, message.key.id, this.messageId, this.timestamp);
      }
      StoredReceiptStore.updateCacheFor(this.store, this.receiptType, message.key.jid, message.key.id, this.messageId, this.timestamp);
    }
    // Runs even when cancelled, so cancelling skips only the cache updates.
    super.dispatch();
  }
}
