package unnamed;

import java.util.Hashtable;

/**
 * What the metrics keep between reports: the last value of each key, the
 * offset of the phone's clock from the server's, and the time spent in the
 * states of the connection, gathered in batches.
 */
public abstract class MetricsBase {
    /** The last value of each MetricKey. */
    protected final Hashtable values = new Hashtable();

    /** How far the server's clock is ahead of the phone's, in milliseconds. */
    protected long clockOffset = 0L;

    // when the state being timed began
    private long stateStart = System.currentTimeMillis();

    public abstract void setValue(MetricKey key, Object value);

    protected abstract void setMetric(MetricType type, Double value);

    public abstract void applyBatch(MetricBatch batch);

    public abstract void updateClockOffset(long now, long serverNow);

    /** Metrics are gathered by the background MIDlet, which holds the connection. */
    protected static boolean isEnabled() {
        return AppState.isStateOne();
    }

    /** A number as the metrics report it. */
    public static double toMetric(int count) {
        return (double) count;
    }

    protected final void setString(MetricKey key, String value) {
        if (value == null) {
            return;
        }
        this.values.put(key, value);
        setValue(key, (Object) value);
    }

    protected final void setValue(MetricKey key, int value) {
        Integer number = new Integer(value);
        this.values.put(key, number);
        setValue(key, (Object) number);
    }

    protected final void setValue(MetricKey key, boolean value) {
        setValue(key, value ? 1 : 0);
    }

    protected final void setMetric(MetricType type, long value) {
        setMetric(type, new Double((double) value));
    }

    public final long now() {
        return System.currentTimeMillis();
    }

    public final long getClockOffset() {
        return this.clockOffset;
    }

    /** The time by the server's clock. */
    public final long getClockValue() {
        return now() + this.clockOffset;
    }

    /** Starts a batch; the time in the first state is counted from now. */
    public final synchronized MetricBatch newBatch() {
        this.stateStart = now();
        return new MetricBatch();
    }

    /** Sets a value in the batch, and at once as well when immediate. */
    public final void setMetricValue(MetricBatch batch, MetricKey key, int value, boolean immediate) {
        Integer number = new Integer(value);
        batch.setValue(key, number);
        this.values.put(key, number);
        if (immediate) {
            setValue(key, (Object) number);
        }
    }

    /** Counts the time since the last state change as time in the given state. */
    public final void recordState(MetricBatch batch, MetricType type, boolean finish) {
        recordStateAt(batch, type, now(), finish);
    }

    /** Counts the time until the given time as time in the given state; the next state begins then. */
    public final void recordStateAt(MetricBatch batch, MetricType type, long until, boolean finish) {
        synchronized (this) {
            long spent = until - this.stateStart;
            if (spent > 0L) {
                batch.addMetric(type, (double) spent);
            }
            this.stateStart = until;
        }
        if (finish) {
            finishBatch(batch);
        }
    }

    /** Reports the batch. */
    public final void finishBatch(MetricBatch batch) {
        applyBatch(batch);
    }

    /**
     * The server told its time at the login; the clock offset follows from it.
     *
     * @param serverTime the server's time at the login
     * @param expiry     when the server's session ends (by its clock)
     */
    public final void setTimeWindow(long serverTime, long expiry) {
        if (serverTime > 0L && (expiry <= 0L || serverTime < expiry)) {
            updateClockOffset(now(), serverTime);
        }
    }
}
