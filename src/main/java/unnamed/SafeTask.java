/*
 * Base Runnable that wraps execute() with bookkeeping and failure handling. run stamps the start
 * time, adds the task to a static registry of weak references, runs execute, and on any throwable
 * logs and reports it before removing the entry. The registry also holds SafeTimer objects, and
 * SafeThread entries arrive through ThreadTaskAdapter. dumpThreads walks it to log live entries
 * grouped as threads, runnables and timers. register and unregister change it under its own lock,
 * and the static counters are registration totals that are never decremented.
 */
package unnamed;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

public abstract class SafeTask implements Runnable {
    private final String name;
    /**
     * 1 marks a foreground task and 2 a background one in its description, and -1 is the default.
     * Only 1 skips the out-of-memory handling in run.
     */
    private final int threadMode;
    private long startTime;
    private static long runnableCount = 0L;
    private static long threadCount = 0L;
    private static long scheduledCount = 0L;
    /**
     * Holds WeakReference entries, so tasks that are never unregistered can still be collected;
     * unregister prunes cleared entries.
     */
    private static Vector registry = new Vector();

    public SafeTask(String name) {
        this(name, -1);
    }

    public SafeTask(String name, int threadMode) {
        this.name = String.valueOf(name);
        this.threadMode = threadMode;
    }

    public String getName() {
        return this.name;
    }

    protected boolean isThread() {
        return false;
    }

    private String describe() {
        // Square brackets become braces so the name cannot be confused with the bracket delimiters
        // used by toString, reportError and dumpThreads.
        String name = getName().replace('[', '{').replace(']', '}');
        if (this.threadMode == 1) {
            name += " (FG)";
        }
        else if (this.threadMode == 2) {
            name += " (BG)";
        }
        return name;
    }

    public String toString() {
        return super.toString() + " [" + describe() + ']';
    }

    protected abstract void execute() throws IOException, InterruptedException;

    public final void run() {
        try {
            startTime = System.currentTimeMillis();
            register(this);
            execute();
        }
        catch (Throwable thrw) {
            reportError(thrw);
            // Outside foreground mode, an OutOfMemoryError is wrapped in a new SelfKillException
            // and handled, and a thrown SelfKillException is handled directly. handleOutOfMemory
            // may rethrow, in which case run ends here.
            if (threadMode != 1) {
                if (thrw instanceof OutOfMemoryError) {
                    // This one task name gets the fatal form (recoverable false, fatal true), so
                    // handleOutOfMemory always throws. Other names use the non-fatal form.
                    if ("FunXMPPRunner".equals(name)) {
                        new SelfKillException("Self kill in FunXMPPRunner",
                                false, true).handleOutOfMemory();
                    } else {
                        new SelfKillException("Self kill in " + name)
                                .handleOutOfMemory();
                    }
                } else if (thrw instanceof SelfKillException) {
                    ((SelfKillException) thrw).handleOutOfMemory();
                }
            }
        }
        unregister(this);
    }

    public static void register(Object o) {
        synchronized(registry) {
            registry.addElement(new WeakReference(o));
            // Each registration bumps exactly one lifetime counter by kind; objects of any other
            // type are stored but not counted.
            if (o instanceof SafeTask) {
                if (((SafeTask)o).isThread()) {
                    threadCount++;
                } else {
                    runnableCount++;
                }
            } else if (o instanceof SafeTimer) {
                scheduledCount++;
            }
        }
    }

    public static void unregister(Object o) {
        synchronized (registry) {
            int count = registry.size();
            // Removes only the first entry for o. Cleared references met before it are removed
            // along the way, and i-- re-checks the index the next entry shifts into.
            for (int i = 0; i < count; i++) {
                Object element = ((WeakReference) registry.elementAt(i)).get();
                if (element == o) {
                    registry.removeElementAt(i);
                    break;
                } else if (element == null) {
                    registry.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    public final void reportError(Throwable exception) {
        // For a background runnable named x the label reads "safe runnable [x (BG)]".
        String name = "safe " + (this.isThread() ? "thread" : "runnable") + " [" + this.describe() + ']';
        logFailure(name, exception, TimeFormatter2.formatFullDateTime(startTime));
        LicenseStore.reportException(true, name, exception);
    }

    private static void logFailure(String name, Throwable thrw, String dateTime) {
        final long freeMemory = Runtime.getRuntime().freeMemory();
        // Requests a gc only for an OutOfMemoryError when no sync is recent and under 50000 bytes
        // are free, and records the time through markSyncTime first.
        if (thrw instanceof OutOfMemoryError && !LicenseStore.isSyncRecent() && freeMemory < 50000L) {
            LicenseStore.markSyncTime();
            Runtime.getRuntime().gc();
        }
        AppUtils.logRecord(-8436931183342947462L, new Object[]{"" + name, "" + dateTime, "" + freeMemory, thrw});
    }

    public static void dumpThreads() {
        int threadCount = 0, runnableCount = 0, timerCount = 0;
        StringBuffer threadInfo = new StringBuffer(), runnableInfo = new StringBuffer(), timerInfo = new StringBuffer();
        int count = registry.size();
        for (int i = 0; i < count; i++) {
            // Defaults to the thread buffer, so objects that are neither SafeTask nor SafeTimer
            // are listed with threads.
            StringBuffer sb = threadInfo;
            try {
                final Object element = ((WeakReference) registry.elementAt(i)).get();
                // Collected entries are skipped entirely.
                if (element == null) {
                    continue;
                }
                if (element instanceof SafeTask) {
                    final SafeTask task = (SafeTask) element;
                    if (!task.isThread()) {
                        sb = runnableInfo;
                        runnableCount++;
                    } else {
                        sb = threadInfo;
                        threadCount++;
                    }
                    sb.append("[[[[" + task.describe() + " started at ");
                    sb.append(TimeFormatter2.formatFullDateTime(task.startTime));
                } else if (element instanceof SafeTimer) {
                    sb = timerInfo;
                    timerCount++;
                    final SafeTimer timer = (SafeTimer) element;
                    sb.append("[[[[" + timer.describe() + " scheduled " +
                            timer.scheduleCount + " tasks, started at ");
                    sb.append(TimeFormatter2.formatFullDateTime(timer.startTime));
                } else {
                    sb.append("[[[[" + String.valueOf(element));
                }
            } catch (Throwable thrw) {
                // A failure while describing an entry replaces the rest of its text in the chosen
                // buffer, and the entry is still closed.
                sb.append(thrw.toString());
            }
            sb.append("]]]]\n");
        }
        // Logs, for each kind, the live count found here beside the lifetime registration total.
        AppUtils.logRecord(-7186016265795298942L, new Object[]{
                threadCount + "", SafeTask.threadCount + "",
                threadInfo.toString(),
                runnableCount + "", SafeTask.runnableCount + "",
                runnableInfo.toString(),
                timerCount + "", scheduledCount + "",
                timerInfo.toString()
        });
    }
}
