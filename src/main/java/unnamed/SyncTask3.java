package unnamed;

/**
 * Syncs the items one by one across several runs, resuming at index i each time.
 */
final class SyncTask3 extends NetTask {

    public SyncTask3(final MessagingService store, SyncJob job, GroupParticipant[] itemsPerJid,
                     int gen) {
        super("sync", null);
		this.store = store;
        this.itemsPerJid = itemsPerJid;
        this.i = 0;
        this.totalTime = 0;
        this.failCnt = 0;
        this.job = job;
        this.gen = gen;
    }

    private final SyncJob job;
    private final GroupParticipant[] itemsPerJid;
    private final int gen;

    /** Index of the next item to sync */
    private int i;

    /** The total time spent syncing the completed items */
    private long totalTime;

    /**
     * The number of failed attempts to sync the current item
     * (reset to 0 when the item is done or skipped)
     */
    private int failCnt;

	private final MessagingService store;

    public final int priority() {
        return 1;
    }

    public final boolean run() {

        // the timestamp at which calling "execute" started
        final long criminalTime = System.currentTimeMillis();

        // the index from which we started executing this task
        final int intOut = i;

        // process the remaining items
        while (i < itemsPerJid.length) {

            // The timestamps before and after syncing the current item
            final long beforeTime, afterTime;

            // after more than 5 seconds and 10 items, let the other tasks run
            if ((beforeTime = System.currentTimeMillis()) - criminalTime > 5000
                    && (i - intOut) > 10) {
                Thread.yield();
                return true;
            }

            final GroupParticipant item = itemsPerJid[i];

            boolean ok = false;
            try {
                boolean fetchInfo = false;
                
                // Item info is fetched only for items whose state is 0.
                if(item.state == 0) {
                	fetchInfo = true;
                }
                
                ok = job.syncEntry(item.jid, item.code, fetchInfo);
            } catch (SyncException e) {
                // Code 1 aborts the whole sync with -4; any other SyncException counts as a failed
                // attempt.
                if (e.code == 1) {
                    // stop processing and report the failure to the job
                    job.onAck(gen, -4);
                    return true;
                }
            } catch (Throwable e) {
                final String codeHint = item.code.substring(Math.max(0,
                        item.code.length() - 4)); // (avoid index out of bounds if length<4)
                AppUtils.logEntry(-3372817370481763562L, new Object[]
                        {AppUtils.maskJid(item.jid),
                         codeHint, "" + (failCnt + 1), e});
            }

            afterTime = System.currentTimeMillis();
            long elapsed = afterTime - beforeTime;

            // a negative or over 10 seconds long duration is not counted
            boolean timeValid = true;
            // Such a duration counts as 0 and only gets logged, so it can neither skew the average
            // nor trigger a back-off.
            if (elapsed < 0 || elapsed > 10000) {
                elapsed = 0L;
                timeValid = false;
            }

            if (!ok) {
                // An item gets up to 6 attempts: failures 1 to 5 retry it, and the sixth skips it.
                if (++failCnt <= 5) {
                    // retry the same item (i is incremented again below)
                    i--;
                } else {
                    // skip the item.
                    final String codeHint = item.code.substring(Math.max(0,
                            item.code.length() - 4)); // (avoid index out of bounds if length<4)
					AppUtils.logEntry(2572847719054174891L, new Object[]
                            {AppUtils.maskJid(item.jid), codeHint});
                    ok = true;
                }
            }
            if (ok) {
                failCnt = 0;
                itemsPerJid[i] = null; // hand it to the garbage collector
                // Only finished or skipped items add to the total, so the average is per finished
                // item.
                totalTime += elapsed;
            }

            // back off when this item took much longer than the average
            final int idx = i;
            // A retry of item 0 leaves i at -1, which would make the divisor i+1 zero.
            if (idx != -1) {
                final long average = totalTime / (i+1);
                if (!timeValid) {
                    AppUtils.logEntryUnflushed(700366657028330008L,
                            new Object[]{"" + (i+1),
                            "" + itemsPerJid.length,
                            "" + (afterTime - beforeTime),
                            "" + average});
                } else if (2L * elapsed > 3L * average) {
                    final long delay = 2L * elapsed;
                    AppUtils.logEntryUnflushed(1488483958568649462L,
                            new Object[]{"" + (i+1), "" + itemsPerJid.length,
                                    "" + delay, "" + elapsed,
                                    "" + average});
                    AppUtils.sleepMs(delay);
                }
            }
            i++;
        }

        // sync is finished.
        job.onAck(gen, 0);

        return true;
    }

    /**
     * A fixed 4 per item plus 78 per item still to do; 10 items with i = 4 give 40 + 468 = 508.
     */
    public final int remainingWork() {
        return (itemsPerJid.length << 2)
                + (itemsPerJid.length - this.i) * 78;
    }
}
