package unnamed;

/**
 * The state of the chat connection, the waits for it, and the scheduling of reconnects.
 * <p/>
 * States: 0 logged in, 1 connecting, 2 logging in, 3 not connected, 4 login refused.
 */
public final class ConnectionManager {
    private static ConnectionManager instance = null;

    /** Bytes sent and received. */
    public UsageStats settings;

    /**
     * The low 4 bits count the reconnects scheduled since the last login; bit 0x10 is
     * set once the connection has logged in since the program started.
     */
    public int retryCount = 0;

    /** The code the server gave with its last refused login, or -1. */
    public int lastResult = -1;

    /** The time before which the server asked not to log in again, 0 for none. */
    public long nextRetryTime = 0L;

    /** The state (see above), and when it was entered. */
    public int state = 3;
    public long stateChangedAt = System.currentTimeMillis();

    /** Why the connection is down, for the support report: 20 lost, 21/22 roaming, 24 the other SIM. */
    public int errorCode;
    private SafeTimer reconnectTimer = null;

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    private ConnectionManager() {
        settings = UsageStats.load();
    }

    public final synchronized void setState(int newState) {
        if (newState == 0) {
            retryCount &= ~0x0F;
        }
        if (state != newState) {
            AppUtils.logEntry(0L, new Object[] { "connection state", String.valueOf(state), String.valueOf(newState) });
            state = newState;
            stateChangedAt = System.currentTimeMillis();
            notifyAll();
            MainController.getInstance().sendPacket(new byte[] { (byte) newState }, (byte) 17);
        }
    }

    /** The time the current state was entered. */
    public final synchronized long getStateDuration() {
        return stateChangedAt;
    }

    /** True while a connection is being opened or logged in. */
    public final synchronized boolean isBusy() {
        return state == 1 || state == 2;
    }

    /** True once the connection has logged in since the program started. */
    public final synchronized boolean isSent() {
        return (retryCount & 0x10) != 0;
    }

    /** Whether the connection now goes over the cellular network (not WLAN). */
    public final boolean refreshCellnet() {
        return !DeviceInfo.isWlanNetwork();
    }

    /**
     * Waits for the connection.
     * @param caller who waits, for the log
     * @param evenIfRefused keep waiting while the login is refused; else give up then
     * @param loggedIn wait until the connection is logged in; else only until no connect is in progress
     * @param timeout the longest wait in ms, 0 for no limit
     * @return false if the wait ended without the state it waited for
     */
    public final synchronized boolean waitForState(String caller, boolean evenIfRefused, boolean loggedIn, long timeout) {
        long deadline = timeout > 0L ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        while (loggedIn ? state != 0 : (state == 1 || state == 2)) {
            if (state == 4 && !evenIfRefused) {
                AppUtils.logEntry(0L, new Object[] { "connection wait: login refused", caller });
                return false;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0L) {
                AppUtils.logEntry(0L, new Object[] { "connection wait: timed out", caller });
                return false;
            }
            try {
                wait(timeout > 0L ? left : 0L);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wakes the connection runner after a delay that doubles with each reconnect in a
     * row (5 s to 5 min), and not before the time the server gave.
     */
    public final synchronized void scheduleReconnect() {
        int attempts = retryCount & 0x0F;
        long delay = Math.min(5000L << attempts, 300000L);
        long serverDelay = nextRetryTime - System.currentTimeMillis();
        if (serverDelay > delay) {
            delay = serverDelay;
        }
        if (attempts < 0x0F) {
            retryCount++;
        }
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        reconnectTimer = new SafeTimer("reconnect", 2);
        reconnectTimer.schedule(new ReconnectTask(), delay);
        AppUtils.logEntry(0L, new Object[] { "reconnect in ms", String.valueOf(delay) });
    }

    /** Drops a scheduled reconnect and starts the delays over. */
    public final synchronized void cancelRetry() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        retryCount &= ~0x0F;
    }

    private static final class ReconnectTask extends SafeTimerTask {
        ReconnectTask() {
            super("reconnect", 2);
        }

        protected final void execute() {
            ChatConnectionRunner runner = MainController.getInstance().chatRunner;
            if (runner != null) {
                runner.wakeUp();
            }
        }
    }
}
