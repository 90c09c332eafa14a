/*
 * Carries one outgoing one-to-one message through the send queue. If enqueueing would exceed the
 * queue's byte budget, send moves the cipher into the encrypted store and drops the in-memory
 * copy. dispatch reloads it by key when missing, then sends it under the shared lock with no
 * participant, fanout or recipient data.
 */
package unnamed;

import java.io.IOException;

final class IndividualSendTask extends SendTask2 {
    private RemoteKey key;
    private int mode;
    /**
     * Null after send has moved it to the store; getSize then reports 0 until dispatch reloads it.
     */
    private CipherMessage cipher;
    private String mediaType;
    private final SendQueue queue;

    public IndividualSendTask(SendQueue queue, Message msg){
        super(queue);
        this.queue = queue;
        this.key  = new RemoteKey(msg);
        this.mode = msg.mode;
        this.cipher = msg.cipher;
        this.mediaType = SendQueue.mediaTypeFor(queue, msg);
    }

    public final String getName() {
        return "INDIVIDUAL_SENDING_TASK";
    }

    /**
     * Example: a 3000-byte cipher enqueued with 2000 bytes already counted gives 5000 > 4096, so
     * it is stored here and the queue counter stays at 2000.
     */
    public final void send() {
        Message msg = new Message(this.key.key);
        msg.remoteName = this.key.remoteName;
        msg.cipher = this.cipher;
        MainController.getInstance().chatDb.putEncryptedFile(msg);
        this.cipher = null;
    }

    public final boolean dispatch(StanzaProcessor proc, Object lock) {
        // Checked before the store reload, so a missing processor causes no store read.
        if (proc == null) {
            AppUtils.logEntry(-5658355699115709039L,
                        new Object[]{new StringBuffer().append(this.key).toString()});
            return false;
        }

        // The reloaded cipher is kept in the field, so a retry after a failed send does not read
        // the store again.
        if (this.cipher == null) {
            this.cipher = MainController.getInstance().chatDb.loadEncryptedStore(this.key).cipher;
        }

        synchronized (lock) {
            try {
                proc.sendMessage(
                    this.key.key,
                    this.mode,
                    0,
                    this.key.remoteName,
                    null,
                    this.mediaType,
                    null, null, null,
                    this.cipher,
                    null, null, null);

                return true;
            } catch (IOException e) {
                AppUtils.logEntry(1506528875061957682L,
                            new Object[]{new StringBuffer().append(this.key).toString()});
                return false;
            } finally {
                AppUtils.logEntry(-33871543529985276L,
                          new Object[]{new StringBuffer().append(this.key.key.id).toString()});
            }
        }
    }

    public final int getSize() {
        if (this.cipher != null) {
            return this.cipher.data.length;
        }
        return 0;
    }

    public final RemoteKey getRemoteKey() {
        return this.key;
    }
}
