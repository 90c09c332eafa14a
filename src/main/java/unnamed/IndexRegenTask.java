package unnamed;

import java.util.Vector;

/**
 * Regenerates a single index and wakes up the thread waiting on the pending
 * task list.
 */
public final class IndexRegenTask extends SafeThread
{
    private Vector pending;
    private final CdbIndex3 index;

    public IndexRegenTask(Vector pending, CdbIndex3 index)
    {
        super("Index regen task for " + index.getName(), 2);
        this.pending = pending;
        this.index = index;
    }

    public final void execute()
    {
        index.maybeCompact(false);

        synchronized (pending) {
            // Wakes the thread waiting on this list early. That thread still checks isAlive and
            // polls every 100 ms.
            pending.notify();
        }
    }
}
