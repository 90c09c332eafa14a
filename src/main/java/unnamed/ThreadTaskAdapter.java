/*
 * SafeTask bound to one SafeThread: it takes the thread's current name, counts as a thread, and
 * runs the thread's execute.
 */
package unnamed;

final class ThreadTaskAdapter extends SafeTask {
    private final SafeThread thread;

    ThreadTaskAdapter(SafeThread thread, String name, int threadMode) {
        super(name, threadMode);
        this.thread = thread;
    }

    public final String getName() {
        return this.thread.name;
    }

    public final boolean isThread() {
        return true;
    }

    protected final void execute() throws InterruptedException {
        this.thread.execute();
    }
}
