package unnamed;

import java.util.Vector;

/**
 * Index factory which schedules periodic regeneration of its indexes and
 * forwards lock and regeneration commands through the application context.
 */
public final class CdbIndexFactory extends AbstractIndex
{
    // Buffer size and mark limit of the block cache shared by the indexes
    private static int defaultBufferSize = PlatformDetector.ashaPlatform
        ? 512000
        : 10240;

    private static int defaultMarkLimit = (PlatformDetector.ashaPlatform
        ? 0
        : 2048);

    private final MemoryBudget cache;
    private final RegenGuard regenerator;
    private final Vector timedIndexes;
    private final SafeTimer regenTimer;
    // Taken by blocking lock requests, released by setLockFlags() and
    // suspendAll().
    private final Mailbox regenAllowed;

    public CdbIndexFactory() {
    	cache = new MemoryBudget(defaultBufferSize, defaultMarkLimit, 256);
        regenerator = new RegenGuard();
        timedIndexes = new Vector(5);
        regenTimer = new SafeTimer("CdbIndex regen timer", 2);
        // Starts at Boolean.FALSE, the value waitRegenAllowed waits for before setting TRUE.
        regenAllowed = new Mailbox(Boolean.FALSE);
    }
    
    /**
     * Gets the block cache shared by all of the indexes of this factory.
     *
     * @return the shared block cache, never null
     */
    public final MemoryBudget getConfig()
    {
        return cache;
    }

    protected final CdbIndex3 createIndex(String name, int lockFlags, ObjectSerializer keyFactory, ObjectSerializer valueFactory, CdbValueCodec valueMerger, int initialSize, long regenInterval, boolean regenLocked, boolean dispensable, int flags)
    {
        CdbIndex3 result = super.createIndex(name, lockFlags, keyFactory, valueFactory, valueMerger, initialSize, regenInterval, regenLocked, dispensable, flags);
        // The contains check keeps an index out of timedIndexes twice. A new timed index is
        // suspended at once while connected.
        if (regenLocked && !timedIndexes.contains(result)) {
            timedIndexes.addElement(result);
            if (MainController.getInstance().isConnected()) {
                result.suspend(0);
            }
        }

        // A timer task is scheduled for every created index, timed or not, with regenInterval as
        // both timer arguments.
        final IndexRegenTimerTask irtt = new IndexRegenTimerTask(result);
        regenTimer.schedule(irtt, regenInterval, regenInterval);

        return result;
    }

    public final synchronized void regenerateAll()
    {
        regenerator.startRegen(getAllIndexes(), 1);
    }

    private boolean waitRegenAllowed(final long timeout)
    {
        return regenAllowed.waitAndSet(Boolean.FALSE, Boolean.TRUE, timeout);
    }

    /**
     * Called when others are waiting for the given index.  Suspends the index
     * and sends a regeneration command for it.
     *
     * @param name the name of the index which is wanted
     */
    public final void notifyLockWait(final String name)
    {
        CdbIndex3 index = getIndex(name);
        if (index == null) {
            return;
        }
        index.suspend(0);
        sendRegenCommand(name, true);
    }

    /**
     * Asks for the lock with the given name.  If bit 2 of the flags is set,
     * this waits up to the given timeout for the lock to become free and takes
     * it.
     *
     * @param name the name of the lock to be requested
     * @param flags the bit mask containing request information
     * @param timeout the timeout in ms
     * @return false if the lock could not be taken in time, true otherwise
     */
    public final boolean requestLock(final String name, final int flags, final long timeout)
    {
        // Only flag value 2 is tested. Flags 3 waits for the lock, while flags 1 returns true at
        // once without taking anything.
        if ((flags & 2) != 0) {
            if (!waitRegenAllowed(timeout)) {
                AppUtils.logEntry(-4576587559657004394L, new Object[] {
                    String.valueOf(name)
                });
                return false;
            }
        }
        return true;
    }

    /**
     * Releases the lock taken by requestLock if bit 2 of the flags is set.
     *
     * @param lockFlags the lock flags
     */
    public final void setLockFlags(final int lockFlags)
    {
        // Pairs with requestLock, and must be given the same flag value 2 to release what it took.
        if ((lockFlags & 2) != 0) {
            regenAllowed.exchange(Boolean.FALSE);
        }
    }

    /**
     * Suspends all timed indexes and then waits up to five seconds to take
     * the lock, without reporting whether that succeeded.
     */
    public final void flushAll()
    {
        final int size = timedIndexes.size();
        for (int i = 0; i < size; ++i) {
            CdbIndex3 index = (CdbIndex3)timedIndexes.elementAt(i);
            index.suspend(0);
        }
        // The result is ignored, so the call may return without the lock after five seconds.
        waitRegenAllowed(5000L);
    }

    /**
     * Releases the lock, resumes all timed indexes and starts a regeneration
     * of all indexes.
     */
    public final void suspendAll()
    {
        regenAllowed.exchange(Boolean.FALSE);

        final int size = timedIndexes.size();
        for (int i = 0; i < size; ++i) {
            ((CdbIndex3)timedIndexes.elementAt(i)).resume(0);
        }
        regenerateAll();
    }

    /**
     * Regenerates the named index.  If the index can be resumed, a
     * regeneration command is sent for it; otherwise, if whenPossible is set,
     * the index is suspended and a low priority regeneration command is sent.
     *
     * @param name the name of the index to be regenerated
     * @param whenPossible whether to request a later regeneration if the index
     *            cannot be resumed now
     */
    protected final void regenerate(String name, final boolean whenPossible)
    {
        CdbIndex3 index = getIndex(name);
        if (index == null) {
            AppUtils.logEntry(1000403324205471333L, new Object[]{String.valueOf(name)});
            return;
        }

        // The index is closed in the finally block whatever resume or suspend do. If ensureOpen
        // throws, nothing is closed.
        index.ensureOpen(3);

        boolean resumed;
        try {
            resumed = index.resume(0);
            if (!resumed) {
                if (whenPossible) {
                    index.suspend(0);
                    sendRegenCommand(name, false);
                }
            }
        }
        finally {
            index.close();
        }
        if (resumed) {
            // Runs after close(). It suspends the index again and sends a high priority
            // regeneration command.
            notifyLockWait(name);
        }
    }

    /**
     * Sends the given lock command if the application context is connected.
     *
     * @param comm the command bytes
     * @return true if the command was sent
     */
    protected final boolean sendCommand(final byte[] comm)
    {
        if (!MainController.getInstance().isConnected()) {
            return false;
        }
        // Lock commands go out with packet type 119 and regeneration commands with 121, both only
        // while connected.
        MainController.getInstance().sendPacket(comm, (byte) 119);
        return true;
    }

    /**
     * Sends the given regeneration command if the application context is
     * connected.
     *
     * @param comm the command bytes
     * @return true if the command was sent
     */
    protected final boolean sendDropCommand(byte[] comm)
    {
        if (!MainController.getInstance().isConnected()) {
            return false;
        }
        MainController.getInstance().sendPacket(comm, (byte) 121);
        return true;
    }
}
