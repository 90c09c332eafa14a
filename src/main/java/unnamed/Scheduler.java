package unnamed;

/**
 * Shares the processor between threads during long runs of work, such as
 * many index reads in a row: every few units of work the calling thread
 * yields, so that it does not starve the others (the UI thread above all).
 */
public final class Scheduler {
    private static Scheduler instance = null;

    /** Units of work counted so far. */
    private int ticks = 0;

    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    private Scheduler() {
    }

    /** Counts one unit of work and yields the processor on every 32nd. */
    public final void tick() {
        if ((++ticks & 31) == 0) {
            Thread.yield();
        }
    }
}
