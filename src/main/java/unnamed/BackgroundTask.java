package unnamed;

/**
 * A job run by the {@link MediaTaskRunner} on a thread of its own: runTask
 * does the work, onTaskComplete follows it when it succeeded.
 */
public abstract class BackgroundTask {

    private final String name;

    protected BackgroundTask(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    /** Does the work; false if it failed. */
    public abstract boolean runTask();

    /** Called after runTask succeeded. */
    public abstract void onTaskComplete();
}
