package unnamed;

/**
 * Base for queued and direct tasks. run returns whether the work succeeded.
 */
public abstract class NetTask {

    public String name;
    public DoneCallback callback;
    public SendableMarker listener;
    public Cancelable cancelable;
    /** When set, the worker runs the task only while this is ready. */
    public Precondition precondition;
    boolean yielded;
    /**
     * Set from priority() when the task is queued, and added to the service's pending total.
     */
    int weight;

    public NetTask() {
    }

    public NetTask(String name, DoneCallback callback) {
        this(name, callback, null);
    }

    private NetTask(String name, DoneCallback callback, SendableMarker listener) {
        this(name, callback, null, null);
    }

    public NetTask(String name, DoneCallback callback, SendableMarker listener, Cancelable cancelable) {
        this.name = name;
        this.callback = callback;
        this.listener = listener;
        this.cancelable = cancelable;
    }

    public abstract boolean run();

    public int remainingWork() {
        return -1;
    }

    public int priority() {
        // The weight counted against the 10240 limit in waitForCapacity. The default of 0 means
        // the task does not count.
        return 0;
    }

    /** The thread priority to run the task at; -1 keeps the worker's. */
    public int getPriority() {
        return -1;
    }

    public final void yield() {
        yielded = true;
    }

    static int getWeight(NetTask task) {
        return task.weight;
    }

    static void setPaused(NetTask task, boolean yielded) {
        task.yielded = yielded;
    }

    /** Whether the task yielded: it has more to do and goes back in the queue. */
    static boolean isRepeating(NetTask task) {
        return task.yielded;
    }

    public String toString() {
        // Tasks built with a null name fall back to Object's string form.
        if (name != null) return name;
        return super.toString();
    }
}
