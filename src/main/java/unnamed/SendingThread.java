/*
 * Background loop that delivers SendQueue's tasks one at a time, head first. It waits on the
 * pending vector's monitor when paused, when the queue is empty or after repeated failures, and
 * SendQueue wakes it through wakeUp. Failures and a missing processor back off for idleCount
 * seconds, up to 5, and only a success resets idleCount. A task is dropped through onSkipped after
 * six failed attempts, and when the loop ends by a throwable the queue's thread reference is
 * cleared so a new thread can start.
 */
package unnamed;

import java.util.Vector;

final class SendingThread extends SafeThread {
    /**
     * Counts consecutive failures and missing-processor rounds across all tasks and drives the
     * back-off delay.
     */
    private int idleCount;
    private int errorCount;
    private int threadId;
    private final SendQueue queue;

    public SendingThread(SendQueue queue, int id) {
        super("crypto sending thread ", 2);
        this.queue = queue;
        this.idleCount = 0;
        this.errorCount = 0;
        this.threadId = id;
    }

    /**
     * notify wakes one waiter, and a notify sent while nobody waits is lost, which is why the
     * empty-queue wait rechecks under the lock.
     */
    public final void wakeUp() {
        Vector v = SendQueue.getPending(this.queue);
        synchronized (v) {
            v.notify();
        }
    }

    private void awaitWork() {
        Vector v = SendQueue.getPending(this.queue);
        synchronized (v) {
            try {
                // An interrupt ends the wait silently and the loop carries on.
                v.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public final void execute() {
        try {
            while (true) {
                SendTask2 task;
                int sleepTime;
                boolean taskOk;
                // While paused, the fanout table is cleared and the thread waits once; after a
                // notify it continues this pass without rechecking the flag.
                if (SendQueue.isPaused(this.queue)) {
                    this.queue.fanout.clear();
                    AppUtils.logEntry(3138221715917479248L, new Object[]{new StringBuffer().append(this.threadId).toString()});
                    awaitWork();
                }

                Vector v = SendQueue.getPending(this.queue);
                if (v.isEmpty()) {
                    AppUtils.logEntry(8849688938284628763L,
                                new Object[]{new StringBuffer().append(this.threadId).toString()});

                    // The queue has drained, so the store is flushed and the byte counter reset
                    // before waiting.
                    MainController.getInstance().chatDb.flush();
                    this.queue.queuedBytes = 0;
                    synchronized (v) {
                        // Rechecking under the vector's lock, which addElement also takes, keeps a
                        // task added after the first check from being missed.
                        if (v.isEmpty()) {
                            try {
                                v.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }

                StanzaProcessor proc;
                proc = MainController.getInstance().getStanzaProcessor();
                Object lock = MainController.getInstance().sendLock;
                // Example without a processor: sleeps of 1, 2, 3, 4 and 5 seconds, then on the
                // sixth round a wait for notify.
                if (proc == null) {
                    this.idleCount++;
                    if (this.idleCount <= 5) {
                        sleepTime = this.idleCount * 1000;
                        AppUtils.sleepMs(sleepTime);
                        continue;
                    }
                    AppUtils.logEntry(2992793709637278937L,
                                new Object[]{new StringBuffer().append(this.threadId).toString()});

                    awaitWork();
                    continue;
                }

                task = (SendTask2) SendQueue.getPending(this.queue).firstElement();
                // Checked before dispatch, so a task gets six tries (attempts 0 to 5) before it is
                // dropped.
                if (task.attempts > 5) {
                    task.onSkipped();
                    this.queue.removeHead(0);
                    AppUtils.logEntry(-6049798923894109779L, new Object[]{new StringBuffer().append(task.getName()).toString()});
                    continue;
                }

                taskOk = false;
                try {
                    // Any throwable from dispatch is logged and counted the same as a false
                    // result.
                    taskOk = task.dispatch(proc, lock);
                } catch (Throwable t) {
                    AppUtils.logEntry(509473190948716222L,
                                new Object[]{
                                    new StringBuffer().append(task.getName()).toString()
                                });
                }

                if (taskOk) {
                    this.idleCount = 0;
                    // A success resets the shared back-off and removes the head.
                    this.queue.removeHead(0);
                    continue;
                }

                this.idleCount++;
                task.attempts++;
                // idleCount is shared across tasks, so earlier failures shorten how long a new
                // task retries before the thread waits; for example, a third consecutive failure
                // sleeps 3 seconds.
                if (this.idleCount > 5) {
                    AppUtils.logEntry(6382506199909417562L,
                                new Object[]{new StringBuffer().append(this.threadId).toString()});

                    awaitWork();
                    continue;
                }
                sleepTime = this.idleCount * 1000;
                AppUtils.sleepMs(sleepTime);
            }
        } catch (Throwable e) {
            AppUtils.logEntry(-6960404824513100830L,
                    new Object[]{new StringBuffer().append(this.threadId).toString(), new StringBuffer().append(e).toString()});
            throw e;
        } finally {
            // Clearing the reference lets ensureSenderRunning start a replacement on its next
            // call.
            SendQueue.clearThread(this.queue, null);
        }
    }
}
