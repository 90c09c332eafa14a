package unnamed;

public abstract class NetTask {

    public String name;
    public DoneCallback callback;
    public SendableMarker listener;
    public Cancelable cancelable;
    boolean yielded;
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
        return 0;
    }

    public final void yield() {
        yielded = true;
    }

    public String toString() {
        if (name != null) return name;
        return super.toString();
    }
}
