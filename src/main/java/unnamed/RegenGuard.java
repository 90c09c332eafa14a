package unnamed;

/**
 * Makes sure that only one index regeneration run is active at a time.
 */
final class RegenGuard
{
    /**
     * Static, so one flag covers every RegenGuard. IndexRegenThread sets and clears it.
     */
    private static boolean regenRunning = false;

    /**
     * Causes an IndexRegenThread to be started for the specified indexes,
     * unless a regeneration run is already in progress.
     * 
     * @param indexes
     *          an array of CdbIndex3 instances
     * @param maxConcurrent
     *          currently ignored; the indexes are regenerated one at a time
     */
    public final synchronized void startRegen(CdbIndex3[] indexes, int maxConcurrent)
    {
        // A request made while a run is active is dropped, not queued.
        if (regenRunning) {
            return;
        }
        new IndexRegenThread(indexes, 1).start();
    }

    static boolean setRegenRunning(boolean running)
    {
        return regenRunning = running;
    }
}
