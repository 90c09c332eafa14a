package unnamed;

/**
 * The time of the user's last action in the settings menus.
 */
public final class ActivityTracker {
    private static ActivityTracker instance = null;

    private long lastTouch = 0L;

    private ActivityTracker() {
    }

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    /** Records that the user acted now. */
    public final synchronized void touch() {
        this.lastTouch = System.currentTimeMillis();
    }

    /** Whether the user has not acted for a while (a pause now goes unnoticed). */
    public static synchronized boolean isIdle() {
        return System.currentTimeMillis() - getInstance().lastTouch > 10000L;
    }
}
