/*
 * Queues a played receipt for one message and sends it under the shared send lock. It has no
 * payload, so getSize is 0 and the byte budget never triggers its empty send. An IOException
 * returns false so that the thread retries.
 */
package unnamed;

import java.io.IOException;

final class PlayedReceiptTask extends SendTask2 {
    private RemoteKey key;
    private final SendQueue queue;

    public PlayedReceiptTask(SendQueue queue, Message msg){
        super(queue);
        this.queue = queue;
        this.key = new RemoteKey(msg);
    }

    public final String getName() {
        return "PLAYED_RECEIPT_TASK";
    }

    public final void send() {
    }

    public final int getSize() {
        return 0;
    }

    public final boolean dispatch(StanzaProcessor proc, Object lock) {
        synchronized(lock){
            try {
                proc.sendPlayedReceipt(this.key.key, this.key.remoteName);
                return true;
            } catch (IOException e) {
                AppUtils.logEntry(-5998222967204061871L, new Object[]{new StringBuffer().append(this.key).toString()});
                return false;
            }
        }
    }

    public final RemoteKey getRemoteKey() {
        return this.key;
    }
}
