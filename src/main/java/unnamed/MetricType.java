package unnamed;

/**
 * A measurement that the metrics report as it happens: how long the connection spent
 * in a state, or the clock skew. Its kind is 1.
 */
public final class MetricType {

    public static final MetricType IDLE = new MetricType(1, 101, "idle");
    public static final MetricType CONNECTING = new MetricType(1, 102, "connecting");
    public static final MetricType ONLINE = new MetricType(1, 103, "online");
    public static final MetricType RECONNECT = new MetricType(1, 104, "reconnect");
    public static final MetricType CLOCK_SKEW = new MetricType(1, 105, "clock_skew");

    public final int kind;
    public final int id;
    private final String name;

    private MetricType(int kind, int id, String name) {
        this.kind = kind;
        this.id = id;
        this.name = name;
    }

    public final String toString() {
        return name;
    }
}
