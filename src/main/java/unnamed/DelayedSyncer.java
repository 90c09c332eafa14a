package unnamed;

import java.util.Vector;

// Collects contact changes and pushes them after a quiet period
final class DelayedSyncer extends SafeThread
{
    private boolean wakeRequested;
    private final ContactSyncer owner;

    public DelayedSyncer(ContactSyncer owner)
    {
        super("DelayedHotSyncer");
        this.owner = owner;
        this.wakeRequested = false;
        long waitTime;
        // A syncer created within 15000 ms after wakeDelayed starts as woken. A lastSyncEnd of 0,
        // or one ahead of the clock, does not count.
        if((waitTime = System.currentTimeMillis() - owner.getLastSyncEnd()) > 0L && waitTime < 15000L)
        {
            this.wakeRequested = true;
        }

    }

    public final synchronized void wake()
    {
        this.wakeRequested = true;
        this.notify();
    }

    private synchronized boolean waitForWake(long timeout)
    {
        // The wake flag is consumed on every return.
        boolean wake = this.wakeRequested;
        if(!this.wakeRequested)
        {
            try
            {
                // The wait is at least 1 ms, because wait(0) would block until notified.
                this.wait(Math.max(timeout, 1L));
            }
            catch(Exception e)
            {
                AppUtils.logEntry(-5326242294278478240L, new Object[0]);
            }

            wake = this.wakeRequested;
        }

        this.wakeRequested = false;
        return wake;
    }

    private boolean shouldStop()
    {
        synchronized(this.owner.getQueueLock())
        {
            if(this.owner.getPendingChanges() == null && this.owner.getPendingNames() == null && !this.owner.isReindexNeeded())
            {
                AppUtils.logEntry(-500298770429766981L, new Object[0]);
                return true;
            }

            // During a reindex, a new reindex request is left to ContactSyncer.resumeSync.
            if(!this.owner.isReindexNeeded() || this.owner.getState() != ContactSyncer.RUNNING)
            {
                return false;
            }

            AppUtils.logEntry(8383762239346253738L, new Object[0]);
            return true;
        }
    }

    public final void execute()
    {
        try
        {
            boolean wake = false;
            long backoff = 0L;

            while(true)
            {
                // The wait is 16000 ms minus the time since the last change. For example, 10000 ms
                // of quiet gives a 6000 ms wait.
                wake |= this.waitForWake(15000L - backoff + 1000L);
                if(this.shouldStop())
                {
                    return;
                }

                long delay;
                if(!wake && (delay = MainController.getInstance().queryDelay(false)) > 0L)
                {
                    AppUtils.logEntry(-2013221435197609750L,
                            new Object[] {delay / 60000L + "", MainController.getInstance().getNetworkFlags() + ""});
                    // This network delay can be cut short by a wake. After a wake, the next delay
                    // is slept in full.
                    if(wake = this.waitForWake(delay))
                    {
                        AppUtils.logEntry(5210786781033709773L, new Object[0]);
                    }
                }

                if(wake && (delay = MainController.getInstance().queryDelay(true)) > 0L)
                {
                    AppUtils.logEntry(736607501173832610L,
                            new Object[] {delay / 60000L + "", MainController.getInstance().getNetworkFlags() + ""});
                    AppUtils.sleepMs(delay);
                }

                // Blocks on the connection and the sync state before anything is taken from the
                // queue.
                ConnectionManager.getInstance().waitForState("DelayedHotSyncer", true, true, 0L);
                SyncJob.waitForSyncState("DelayedHotSyncer");

                if(this.shouldStop())
                {
                    return;
                }

                wake = wake || this.waitForWake(0L);
                backoff = System.currentTimeMillis() - this.owner.getLastActivity();
                // Unless woken with no reindex pending, changes are taken only after more than
                // 15000 ms without new ones.
                if(!wake || this.owner.isReindexNeeded())
                {
                    if(backoff <= 15000L)
                    {
                        continue;
                    }
                }

                Vector changes;
                Vector names;
                boolean doReindex;
                // Queued data is taken and cleared in one lock, so later changes go into fresh
                // vectors.
                synchronized(this.owner.getQueueLock())
                {
                    changes = this.owner.getPendingChanges();
                    names = this.owner.getPendingNames();
                    doReindex = this.owner.isReindexNeeded();
                    this.owner.clearPendingChanges(null);
                    this.owner.clearPendingNames(null);
                    this.owner.clearReindexNeeded(false);
                }

                this.owner.releaseStore(false);

                if(doReindex)
                {
                    MainController main = MainController.getInstance();
                    String changeCount = "contact cache updates";
                    main.postTask(changeCount, (byte[]) null);
                }
                else
                {
                    if(changes == null)
                    {
                        // Names can be queued without any changes; an empty vector is passed then.
                        changes = new Vector();
                    }

                    MainController.getInstance().updateContactCache("contact cache updates", wake, changes, false, names);
                }

                backoff = 0L;
                wake = false;
            }
        }
        finally
        {
            // Lets the next enqueue start a new syncer.
            this.owner.clearDelayedSyncer(null);
        }
    }
}
