/*
 * Regenerates a given array of indexes on one background thread, starting an IndexRegenTask for
 * each in array order while never letting more than maxConcurrent run at once. The running vector
 * is both the list of live tasks and the monitor that finished tasks notify. The global
 * regeneration flag in RegenGuard is set at the start and cleared only after every started task
 * has ended.
 */
package unnamed;

import java.util.Vector;

/**
 * Starts regeneration tasks for a list of indexes, keeping at most
 * maxConcurrent of them running, and waits until all of them have finished.
 */
public final class IndexRegenThread extends SafeThread
{
    private final CdbIndex3[] indexes;
    private int maxConcurrent;
    /**
     * Passed to every IndexRegenTask, which notifies it after compacting, so the waits below can
     * wake early.
     */
    private Vector running;

    public IndexRegenThread(CdbIndex3[] indexes, int maxConcurrent)
    {
        super("Main index regen thread", 2);
        this.indexes = indexes;
        this.maxConcurrent = maxConcurrent;
        this.running = new Vector();
    }

    public final void execute() throws InterruptedException
    {
        RegenGuard.setRegenRunning(true);

        int i = 0;
        while (i < indexes.length) {
            final SafeThread task = new IndexRegenTask(running, indexes[i]);
            synchronized (running) {
                // Prune dead threads before each slot check; with maxConcurrent 1, as RegenGuard
                // passes, index two starts only after task one's thread has ended.
                while (running.size() >= maxConcurrent) {
                    for (int j = running.size() - 1; j >= 0; --j) {
                        final SafeThread thread = (SafeThread)running.elementAt(j);
                        if (!thread.isAlive()) {
                            running.removeElementAt(j);
                        }
                    }
                    if (running.size() >= maxConcurrent) {
                        // A task notifies just before its thread ends, so after waking it may
                        // still look alive; the 100 ms timeout makes the loop check again.
                        running.wait(100L);
                    }
                }
                if (running.size() < maxConcurrent) {
                    running.addElement(task);
                    task.start();
                }
                ++i;
            }
        }
        // Drains the remaining tasks so the flag is cleared only after all of them have finished.
        synchronized (running) {
            while (running.size() > 0) {
                for (int j = running.size() - 1; j >= 0; --j) {
                    final SafeThread task = (SafeThread)running.elementAt(j);
                    if (!task.isAlive()) {
                        running.removeElementAt(j);
                    }
                }
                if (running.size() > 0) {
                    running.wait(100L);
                }
            }
            RegenGuard.setRegenRunning(false);
        }
    }
}
