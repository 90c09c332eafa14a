package unnamed;

/**
 * What a batch of metrics starts with; its id is the value of the batch's mark.
 */
public final class MetricEvent {

    /** A connection attempt. */
    public static final MetricEvent START = new MetricEvent(1);

    public final int id;

    private MetricEvent(int id) {
        this.id = id;
    }
}
