/*
 * Holds one span for UsageTracker: start and end times in milliseconds plus a state code;
 * getDuration is end minus start.
 */
package unnamed;

final class UsageInterval {

    long startTime;
    private long endTime;
    private int kind;
    private final UsageTracker owner;

    public UsageInterval(UsageTracker tracker, long startMs, long endMs, int state) {
        this.owner = tracker;
        this.startTime = startMs;
        this.endTime = endMs;
        this.kind = state;
    }

    public final long getDuration() {
        return endTime - startTime;
    }
}
