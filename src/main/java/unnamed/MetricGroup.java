package unnamed;

/**
 * The group of clients whose metrics are told apart by the server; this build
 * reports in the group of the S40 clients.
 */
public final class MetricGroup {

    /** The group of this build. */
    public static final MetricGroup CURRENT = new MetricGroup(1);

    public final int id;

    private MetricGroup(int id) {
        this.id = id;
    }
}
