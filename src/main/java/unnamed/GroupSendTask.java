/*
 * Packages one outgoing group message for the send queue and delivers it through the stanza
 * processor. The constructor copies key, sender-key cipher, mode, participant and media type out
 * of the message. Delivery takes one of two paths: with a fanout hash it streams recipients from a
 * FileQueueReader opened for that hash and mode, otherwise it passes the in-memory fanout table.
 * SendingThread calls dispatch and retries on false, and onSkipped releases the hash-backed reader
 * the same way a successful send does.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class GroupSendTask extends SendTask2 {
    private RemoteKey remoteKey;
    /**
     * Names a stored recipient queue; while it is non-null, dispatch reads recipients through a
     * FileQueueReader and ignores the fanout table.
     */
    private String fanoutHash;
    private Hashtable fanout;
    private CipherMessage cipher;
    private int mode;
    private String participant;
    private Vector recipients;
    private String notifyName;
    private String mediaType;
    private final SendQueue queue;

    public GroupSendTask(SendQueue queue, Message msg, String hash, Hashtable fanout, Vector recipients, String notifyName) {
        super(queue);
        this.queue = queue;
        this.fanoutHash = hash;
        this.fanout = fanout;
        this.remoteKey = new RemoteKey(msg);
        this.cipher = msg.senderKeyCipher;
        this.mode = msg.mode;
        this.participant = msg.participant;
        this.recipients = recipients;
        this.notifyName = notifyName;
        this.mediaType = SendQueue.mediaTypeFor(queue, msg);

        // Logged only when both a table and a hash were supplied; dispatch will take the hash
        // path.
        if (fanout != null && hash != null)
            AppUtils.logEntry(-4775130139267602637L, new Object[0]);
    }

    public final String getName() {
        StringBuffer sb = new StringBuffer().append("GROUP_MESSAGE_ENCRYPTED_");
        // WITHOUT_FANOUT applies only when the hash and the table are both null; either one alone
        // gives the other label.
        if (fanoutHash == null && fanout == null) {
            sb.append("WITHOUT_FANOUT");
        } else {
            sb.append("WITH_FANNOUT");
        }
        return sb.toString();
    }

    /**
     * SendQueue.enqueue calls this when the task would push its byte budget past 4096; the cipher
     * is kept, so getSize does not change.
     */
    public final void send() {

        ChatEntry ce;
        String key = this.remoteKey.key.jid;

        // Trims the cached info only for status chats whose store entry and info both exist; any
        // other key leaves state untouched.
        if (ChatEntry.isStatusJid(key) && (ce = MainController.getInstance().chatStore.getEntry(key)) != null && ce.info != null) {
            ce.info.trimNames();
            ce.info.trimAddresses();
        }
    }

    public final boolean dispatch(StanzaProcessor proc, Object lock) {
        FileQueueReader fqr;
        // No send is tried without a processor; false makes SendingThread count a failed attempt
        // and retry later.
        if (proc == null) {
            AppUtils.logEntry(-5658355699115709039L, new Object[]{new StringBuffer().append(this.remoteKey).toString()});
            return false;
        }

        // Holding the shared send lock for the whole call keeps other tasks using the same lock
        // from sending at the same time.
        synchronized(lock){
            fqr = null;
            try {
                if (this.fanoutHash != null) {
                    fqr = new FileQueueReader(this.fanoutHash, this.mode);
                    proc.sendMessage(this.remoteKey.key, this.mode, 0, this.remoteKey.remoteName, this.participant,
                                     this.mediaType, null, this.notifyName, null, this.cipher, null,
                                     this.recipients, fqr);
                    // Release with true after a successful send; onSkipped performs the same
                    // release when the task is dropped.
                    fqr.release(true);
                    return true;
                } else {
                    proc.sendMessage(this.remoteKey.key,this.mode,0, this.remoteKey.remoteName, this.participant,
                                     this.mediaType, null, this.notifyName, null, this.cipher, this.fanout,
                                     this.recipients, null);
                    return true;
                }
            } catch (IOException e) {
                // Only IOException becomes a false result; other throwables reach SendingThread,
                // which also counts them as a failure.
                AppUtils.logEntry(2950601824794291000L, new Object[]{new StringBuffer().append(this.remoteKey).toString(), new StringBuffer().append(this.fanoutHash != null || this.fanout != null).toString(), new StringBuffer().append(e).toString()});
                return false;
            } finally {
                // Runs after success, failure and the early returns alike, so a reader opened for
                // the hash is always closed.
                if (fqr != null) {
                    fqr.close();
                }
                AppUtils.logEntry(-33871543529985276L, new Object[]{new StringBuffer().append(this.remoteKey.key.id).toString()});
            }
        }
    }

    /**
     * This size is charged against SendQueue's 4096-byte budget; a task without a cipher counts as
     * zero.
     */
    public final int getSize() {
        if (this.cipher != null) {
            return this.cipher.data.length;
        }
        return 0;
    }

    public final RemoteKey getRemoteKey() {
        return this.remoteKey;
    }

    /**
     * Called by SendingThread once attempts exceed 5; for hash-backed tasks it opens a fresh
     * reader only to release the stored queue, and table-only tasks do nothing here.
     */
    public final void onSkipped() {
        if (this.fanoutHash != null){
            AppUtils.logEntry(6134406270242752855L,
                    new Object[]{new StringBuffer().append(this.fanoutHash).toString()});
            FileQueueReader fqr = new FileQueueReader(this.fanoutHash, this.mode);
            fqr.release(true);
        }
    }
}
