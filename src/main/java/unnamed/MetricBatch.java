package unnamed;

import java.util.Hashtable;

/**
 * Metrics gathered over one course of events (a connection attempt), reported together:
 * values of keys and measurements, between a start mark and an end mark.
 */
public final class MetricBatch {

    /** The mark reported before the batch, -1 for none. */
    public double startMark = -1.0;
    /** The mark reported after the batch, -1 for none. */
    public double endMark = -1.0;

    private Hashtable values = null;
    private Hashtable metrics = null;

    public final synchronized void begin(MetricEvent event) {
        startMark = event.id;
    }

    public final synchronized void setValue(MetricKey key, Object value) {
        if (values == null) {
            values = new Hashtable();
        }
        values.put(key, value);
    }

    /** Adds to the measurement of the type. */
    public final synchronized void addMetric(MetricType type, double value) {
        if (metrics == null) {
            metrics = new Hashtable();
        }
        Double old = (Double) metrics.get(type);
        metrics.put(type, new Double(old == null ? value : old.doubleValue() + value));
    }

    /** The values by MetricKey, or null. */
    public final synchronized Hashtable getValues() {
        return values;
    }

    /** The measurements (Double) by MetricType, or null. */
    public final synchronized Hashtable getMetrics() {
        return metrics;
    }
}
