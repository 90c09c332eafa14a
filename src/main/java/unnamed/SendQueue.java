/*
 * Holds the pending send tasks in order and owns the single background SendingThread that delivers
 * them. enqueue charges each task's size to a 4096-byte budget, has a task that would exceed it
 * call send first, then appends it and makes sure the thread runs. The thread reads the vector,
 * the pause flag and the fanout table through the static accessors, removes the head after each
 * task it handles, and resets queuedBytes when the queue drains. The fanout table maps a group jid
 * to the hash recorded for it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class SendQueue {
    private Vector pending;
    private static int threadCounter;
    private static SendQueue instance;
    private SendingThread senderThread;
    /**
     * Only enqueue increases it; it is not reduced per removed task, and SendingThread resets it
     * to 0 only when the queue is empty.
     */
    public int queuedBytes = 0;
    private boolean paused;
    /**
     * Filled by enqueueGroup; cancelFanout removes single entries, and the thread clears it
     * entirely while paused.
     */
    Hashtable fanout;

    /**
     * Lazily created under the class lock.
     */
    public static synchronized SendQueue getInstance() {
        if (instance == null) {
            instance = new SendQueue();
        }
        return instance;
    }

    public SendQueue() {
        this.pending  = new Vector();
        this.fanout   = new Hashtable();
        boolean b;
        // Starts paused when there is no socket or its state is not 0, so setPaused(false) is
        // needed before any thread starts.
        if (MainController.getInstance().socket == null || MainController.getInstance().socket.state != 0) {
            b = true;
        } else {
            b = false;
        }
        this.paused = b;
    }

    public final synchronized void ensureSenderRunning(){
        // While paused or blocked, tasks just accumulate; nothing is started or woken.
        if (this.paused || MainController.getInstance().isSendBlocked()) return;
        SendingThread current = this.senderThread;
        // A missing or finished thread is replaced by a new one with the next counter value, so
        // each started thread gets a distinct id.
        boolean dead = current == null || !current.isAlive();
        if (dead) {
            threadCounter++;

            final SendingThread st = new SendingThread(this, threadCounter);
            this.senderThread = st;
            st.start();

            AppUtils.logEntry(
                    4637930624902197373L,
                    new Object[]{new StringBuffer().append(threadCounter).toString()});
            return;
        }

        // A live thread is notified only when work exists; wakeUp notifies on the pending vector
        // the thread waits on.
        if (!pending.isEmpty()) {
            senderThread.wakeUp();
            AppUtils.logEntry(5264198373731863276L, new Object[]{new StringBuffer().append(this.senderThread).toString()});
        }
    }

    public final synchronized void onMessageSent(Message msgIn){
        noop();
    }

    private synchronized void noop(){

    }

    /**
     * Enqueue an individual (non-group) send task.
     */
    public final synchronized void enqueueIndividual(Message msgIn){
        enqueue(new IndividualSendTask(this, msgIn));
    }

    /**
     * Enqueue a group send task with optional fanout.
     */
    public final synchronized void enqueueGroup(Message msgIn, String fanoutKey, Hashtable fanoutMap, String fanoutHash, Vector recipients, String groupName){
        // A fanout key or a map stores jid to fanoutHash for isInFanout and cancelFanout; the key
        // itself is passed to the task as its hash.
        if (fanoutKey != null || fanoutMap != null) {
            fanout.put(msgIn.key.jid, fanoutHash);
            StringBuffer sb;
            sb = new java.lang.StringBuffer().append("added ");
            sb.append(msgIn.key.jid);
            sb.append(" to fanout at hash: ");
            sb.append(fanoutHash);
            AppUtils.doNothing();
        }
        enqueue(new GroupSendTask(this, msgIn, fanoutKey, fanoutMap, recipients, groupName));
    }

    /**
     * Always removes the entry. If the caller gives no hash, or the same hash that is stored, the
     * stored hash is passed to setSenderState; a different caller hash, or one with nothing
     * stored, invalidates the fanout; if both are null, nothing happens.
     */
    public final synchronized void cancelFanout(String jh, String hash){
        String hashInTable = (String)fanout.get(jh);
        fanout.remove(jh);
        if (hash != null && !hash.equals(hashInTable)) {
            AppUtils.logEntry(
                    -3878532035127854281L,
                    new Object[]{new StringBuffer().append(jh).toString(),
                    new StringBuffer().append(hashInTable).toString(),
                    new StringBuffer().append(hash).toString()});
    
            MainController.getInstance().invalidateFanout(jh);

        }
        else if (hashInTable != null) {
            MainController.getInstance();
            KeyManager.setSenderState(jh,hashInTable);
        }
    }

    public final synchronized void enqueuePlayedReceipt(Message msgIn){
        if (msgIn == null) return;
        enqueue(new PlayedReceiptTask(this, msgIn));
    }

    /**
     * Example: with 3000 bytes counted, a 1000-byte task is charged (4000), while a 1200-byte task
     * is not charged and its send runs first; either way the task is appended, so order is kept.
     */
    private synchronized void enqueue(SendTask2 task){
        int size = task.getSize();
        if ((this.queuedBytes + size) <= 4096) {
            this.queuedBytes += size;
        }
        else {
            task.send();
        }
        this.pending.addElement(task);
        ensureSenderRunning();
    }

    /**
     * Removes element 0; SendingThread calls this only for the task it just read with
     * firstElement.
     */
    public final synchronized void removeHead(int index){
        this.pending.removeElementAt(0);
    }

    public final synchronized boolean hasTask(MessageKey key) {
        int i = 0;
        // Matches by RemoteKey.equals against a key built with no remote name, scanning in queue
        // order.
        RemoteKey k = new RemoteKey(key, null);
        for (; i < this.pending.size(); i++) {
            SendTask2 task = (SendTask2)this.pending.elementAt(i);
            RemoteKey rk = task.getRemoteKey();
            if (rk.equals(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not synchronized on the queue; Hashtable's own locking covers the lookup, and the null guard
     * avoids the NullPointerException Hashtable throws for null keys.
     */
    public final boolean isInFanout(String key) {
        if (key == null) return false;
        boolean exists = this.fanout.containsKey(key);
        new java.lang.StringBuffer().append("found ").append(key).append(" in fanout list=").append(exists);
        AppUtils.doNothing();
        return exists;
    }

    /**
     * Setting the flag does not stop a task already being sent; the thread checks the flag at the
     * top of each loop, and ensureSenderRunning starts or wakes it when unpausing.
     */
    public final synchronized void setPaused(boolean paused) {

        AppUtils.logEntry(
                -9189321421857538137L,
                new Object[]{new StringBuffer().append(this.paused).toString(),
                new StringBuffer().append(paused).toString(),new StringBuffer().append(this.senderThread).toString(),
                new StringBuffer().append(senderThread != null ? senderThread.isAlive() : false).toString()});
        this.paused = paused;
        ensureSenderRunning();
    }

    /**
     * The size check is unsynchronized; ensureSenderRunning takes the queue lock itself.
     */
    public final void checkPending() { if (size() > 0) ensureSenderRunning(); }

    public final int size() {
        if (this.pending != null) {
           return this.pending.size();
        }
        return -1;
    }

    private static String getMediaType(Message msg) {
        if (msg == null) {
            return null;
        }
        // Only types 1 and 2 have names; any other type gives null, as a null message does.
        switch (msg.mediaType) {
            case 1: {
                return "image";
            }
            case 2: {
                return "audio";
            }
        }
        return null;
    }

    /**
     * These static accessors let SendingThread read the private vector and flag.
     */
    static Vector getPending(SendQueue self) {
        return self.pending;
    }

    static boolean isPaused(SendQueue self) {
        return self.paused;
    }

    /**
     * Clears the field whatever thread is passed, so the next ensureSenderRunning starts a
     * replacement.
     */
    static SendingThread clearThread(SendQueue self, SendingThread thread) {
        self.senderThread = null;
        return null;
    }

    static String mediaTypeFor(SendQueue self, Message msg) {
        return SendQueue.getMediaType(msg);
    }
}
