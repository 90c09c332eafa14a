/*
 * Keeps one process-wide record of timed usage intervals, sorted into idle, active and paused
 * lists, and reports counts and summed durations from them. Callers pair beginInterval, which
 * stamps the start and classifies the state from MainController, with endInterval, which files the
 * finished interval at the front of the matching list, so each list runs newest first. Paused
 * intervals arrive separately with explicit bounds. Pruning drops intervals that started more than
 * maxAge ago and caps list lengths. The idle and active getters add the open interval, if any, to
 * the stored ones.
 */
package unnamed;

import java.util.Vector;

public final class UsageTracker {
    /**
     * Age limit in milliseconds, set to one day (86,400,000 ms); it bounds pruning, the prune
     * trigger in endInterval and getElapsed.
     */
    private long maxAge;
    private long createdTime;

    private final Vector idleIntervals;
    private final Vector activeIntervals;
    private final Vector pausedIntervals;

    /**
     * Start of the open interval, or -1 when none is open; the getters treat only positive values
     * as open. currentState holds 0 for idle, 1 for home network, 2 for roaming, or -1, while 3
     * appears only on paused intervals.
     */
    private long startTime = -1;
    private int currentState = -1;

    // a list longer than maxSize is cut to its trimSize newest intervals
    private static int maxSize = 100;
    private static int trimSize = 50;

    /**
     * Created lazily by getInstance, whose class lock guards creation.
     */
    private static UsageTracker instance;

    private UsageTracker(long intervalMs) {

        this.createdTime = System.currentTimeMillis();
        this.maxAge = 86400000L;

        idleIntervals = new Vector();
        activeIntervals = new Vector();
        pausedIntervals = new Vector();
    }

    public static synchronized UsageTracker getInstance() {
        if (instance == null) {
            instance = new UsageTracker(86400000L);
        }
        return instance;
    }

    /**
     * Idle takes priority over network name, and the home label is checked before roaming, on
     * either SIM. If no case matches, currentState keeps its previous value, which is -1 after an
     * endInterval.
     */
    public final synchronized void beginInterval() {

        startTime = System.currentTimeMillis();

        MainController mainController = MainController.getInstance();
        if (mainController.isIdle) {
            currentState = 0;
        }
        else if (AppConstants.homeLabel.equals(mainController.networkName) ||
                 AppConstants.homeLabel.equals(mainController.networkNameSim2)) {
            currentState = 1;
        }
        else if (AppConstants.roamLabel.equals(mainController.networkName) ||
                 AppConstants.roamLabel.equals(mainController.networkNameSim2)) {
            currentState = 2;
        }
    }

    public final synchronized void endInterval() {

        long endTime = System.currentTimeMillis();

        // The interval is built even when currentState is -1 or unmatched; it then goes into no
        // list and is dropped.
        UsageInterval interval = new UsageInterval(this, startTime, endTime, currentState);

        if (currentState == 1 || currentState == 2) {
            activeIntervals.insertElementAt(interval, 0);
        }
        else if (currentState == 0) {
            idleIntervals.insertElementAt(interval, 0);
        }

        boolean shouldPrune = false;

        long intervalDuration = endTime - startTime;
        // A single interval longer than a third of maxAge, 28,800,000 ms (eight hours) with the
        // default, forces a prune even when the lists are short.
        if (intervalDuration > (maxAge / 3)) {
            shouldPrune = true;
        }
        else if (activeIntervals.size() > maxSize || idleIntervals.size() > maxSize) {
            shouldPrune = true;
        }
        else if (pausedIntervals.size() > maxSize) {
            shouldPrune = true;
        }

        // Resetting before pruning closes the open interval, so the getters stop adding running
        // time for it.
        startTime = -1;
        currentState = -1;

        if (shouldPrune) {
            pruneIntervals();
        }
    }

    /**
     * Paused intervals bypass beginInterval and endInterval and do not trigger pruning here; they
     * are trimmed only when a later prune runs.
     */
    public final void addPausedInterval(long startMs, long endMs) {
        UsageInterval interval = new UsageInterval(this, startMs, endMs, 3);
        pausedIntervals.insertElementAt(interval, 0);
    }

    /**
     * The age pass runs first, then the length cap. Each loop advances i only when it keeps an
     * element, because a removal shifts the next element into index i. Example: with 101 recent
     * active intervals none is too old, so the cap keeps the newest 50.
     */
    public final void pruneIntervals() {
        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < idleIntervals.size(); ) {
            UsageInterval interval = (UsageInterval) idleIntervals.elementAt(i);
            if (interval.startTime < currentTime - maxAge) {
                idleIntervals.removeElementAt(i);
            }
            else {
                i++;
            }
        }

        for (int i = 0; i < activeIntervals.size(); ) {
            UsageInterval interval = (UsageInterval) activeIntervals.elementAt(i);
            if (interval.startTime < currentTime - maxAge) {
                activeIntervals.removeElementAt(i);
            }
            else {
                i++;
            }
        }

        for (int i = 0; i < pausedIntervals.size(); ) {
            UsageInterval interval = (UsageInterval) pausedIntervals.elementAt(i);
            if (interval.startTime < currentTime - maxAge) {
                pausedIntervals.removeElementAt(i);
            }
            else {
                i++;
            }
        }

        if (idleIntervals.size() > maxSize) {
            idleIntervals.setSize(trimSize);
        }
        if (activeIntervals.size() > maxSize) {
            activeIntervals.setSize(trimSize);
        }
        if (pausedIntervals.size() > maxSize) {
            pausedIntervals.setSize(trimSize);
        }
    }

    public final int getIdleCount() {
        int count = 0;
        count += (idleIntervals != null ? idleIntervals.size() : 0);

        // The running interval counts as one more when it is idle.
        if (startTime > 0 && currentState == 0) {
            count++;
        }

        return count;
    }

    public final int getActiveCount() {
        int count = 0;
        count += (activeIntervals != null ? activeIntervals.size() : 0);

        if (startTime > 0 && (currentState == 1 || currentState == 2)) {
            count++;
        }

        return count;
    }

    public final long getIdleTotal() {

        long currentTime = System.currentTimeMillis();

        long total = 0;
        for (int i = 0; i < idleIntervals.size(); i++) {
            UsageInterval interval = (UsageInterval) idleIntervals.elementAt(i);
            if (interval != null) {
                total += interval.getDuration();
            }
        }
        // The open interval's time so far is added; an idle interval begun 5,000 ms ago adds
        // 5,000.
        if (startTime > 0 && currentState == 0) {
            total += (currentTime - startTime);
        }

        return total;
    }

    public final long getActiveTotal() {

        long currentTime = System.currentTimeMillis();

        long total = 0;
        for (int i = 0; i < activeIntervals.size(); i++) {
            UsageInterval interval = (UsageInterval) activeIntervals.elementAt(i);
            if (interval != null) {
                total += interval.getDuration();
            }
        }
        if (startTime > 0 && (currentState == 1 || currentState == 2)) {
            total += (currentTime - startTime);
        }

        return total;
    }

    /**
     * No running time is added, since paused intervals are recorded only once finished.
     */
    public final long getPausedTotal() {

        long total = 0;
        for (int i = 0; i < pausedIntervals.size(); i++) {
            UsageInterval interval = (UsageInterval) pausedIntervals.elementAt(i);
            if (interval != null) {
                total += interval.getDuration();
            }
        }

        return total;
    }

    /**
     * Time since construction, capped at maxAge: a tracker made 30 hours ago reports 86,400,000.
     */
    public final long getElapsed() {
        return Math.min(maxAge, System.currentTimeMillis() - createdTime);
    }

    /**
     * Paused intervals are not part of this sum.
     */
    public final int getTotalCount() {
        return getIdleCount() + getActiveCount();
    }
}
