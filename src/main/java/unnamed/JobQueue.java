/*
 * Fixed ring buffer of Runnables, shared under the tasks monitor by the JobWorker threads that
 * startWorker launches and records. enqueue notifies waiters, and takeTask blocks while head
 * equals tail.
 */
package unnamed;

import java.util.Stack;

public final class JobQueue {
    private final Stack workers;
    private final Runnable[] tasks;
    private int tail;
    private int head;

    public JobQueue(final int n) {
        this.workers = new Stack();
        this.tail = 0;
        this.head = 0;
        // With head equal to tail meaning empty, the ring holds at most nine tasks. For example,
        // when tail reaches 9 with head at 0, the next enqueue moves head to 1.
        this.tasks = new Runnable[10];
    }

    public final void clear() {
        synchronized (this.tasks) {
            while (this.head != this.tail) {
                this.tasks[this.head] = null;
                this.head = (this.head + 1) % this.tasks.length;
            }
        }
    }

    public final void enqueue(final Runnable runnable) {
        synchronized (this.tasks) {
            this.tasks[this.tail] = runnable;
            this.tail = (this.tail + 1) % this.tasks.length;
            // When the ring buffer is full the oldest task is dropped.
            if (this.tail == this.head) {
                this.head = (this.head + 1) % this.tasks.length;
            }
            this.tasks.notify();
        }
    }

    private Runnable takeTask() throws InterruptedException {
        synchronized (this.tasks) {
            while (this.tail == this.head) {
                this.tasks.wait();
            }
            final Runnable runnable = this.tasks[this.head];
            this.tasks[this.head] = null;
            this.head = (this.head + 1) % this.tasks.length;
            // Passes the wake-up on while tasks remain, so another waiting worker picks up the
            // next one.
            if (this.tail != this.head) {
                this.tasks.notify();
            }
            return runnable;
        }
    }

    public final void startWorker() {
        final JobWorker jobWorker = new JobWorker(this);
        jobWorker.start();
        synchronized (this.workers) {
            this.workers.push(jobWorker);
        }
    }

    /**
     * Static entry point through which JobWorker reaches the private takeTask.
     */
    static Runnable takeFrom(final JobQueue jobQueue) throws InterruptedException {
        return jobQueue.takeTask();
    }
}
