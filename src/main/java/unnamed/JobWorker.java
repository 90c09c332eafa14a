/*
 * Named thread that repeatedly takes a task from its JobQueue and runs it on itself, blocking
 * while the queue is empty.
 */
package unnamed;

final class JobWorker extends SafeThread
{
    private volatile boolean stopped;
    private final JobQueue queue;
    
    public JobWorker(final JobQueue queue) {
        super("job queue worker");
        this.queue = queue;
        this.stopped = false;
    }
    
    @Override
    public final void execute() throws InterruptedException {
        while (!this.stopped) {
            JobQueue.takeFrom(this.queue).run();
        }
    }
}
