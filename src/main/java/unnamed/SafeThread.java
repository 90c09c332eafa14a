/*
 * Thread base that routes run through a ThreadTaskAdapter, so a subclass's execute gets SafeTask's
 * registration, error reporting and out-of-memory handling. Interruption is a Mailbox flag rather
 * than the platform interrupt: signalInterrupt sets it and waitTimeout waits on it.
 */
package unnamed;

public abstract class SafeThread extends Thread {
    protected String name;
    private SafeTask task;
    private final Mailbox interruptFlag;

    public SafeThread(String name) {
        this(name, -1);
    }

    public SafeThread(String name, int threadMode) {
        this.interruptFlag = new Mailbox(Boolean.FALSE);
        this.name = name;
        this.task = new ThreadTaskAdapter(this, this.name, threadMode);
    }

    public final void reportError(Throwable thrw) {
        task.reportError(thrw);
    }

    public abstract void execute() throws InterruptedException;

    public final void run() {
        task.run();
    }

    public final void start() {
        try {
            super.start();
        } catch (java.lang.IllegalThreadStateException e) {
            Checks.throwFailure(8005773040682035857L, new Object[]{this.name + "", e.toString() + ""}, e);
        }
    }

    /**
     * Does not call Thread.interrupt, so a thread blocked elsewhere is not woken; only waitTimeout
     * observes the flag.
     */
    public void interrupt() {
        signalInterrupt();
    }

    public static void dumpThreads() {
        SafeTask.dumpThreads();
    }

    public final boolean waitTimeout(long duration) {
        if (duration > 3600000L) {
            AppUtils.logEntry(-2700446545504713179L, new Object[]{this.task + "", duration + ""});
        }

        final boolean signalled = interruptFlag.waitFor(Boolean.TRUE, duration);
        // Inverts waitFor's result, so true means the wait ended without the signal being seen.
        return !signalled;
    }

    public final void signalInterrupt() {
        interruptFlag.exchange(Boolean.TRUE);
    }
}
