/*
 * Controls the notification session as account and SIM presence change. start creates the first
 * session and always stores it as the controller's pendingSession. It becomes the active session
 * only when an account id and a SIM are present; otherwise it is disabled. onSimStateChanged
 * debounces changes: the first starts a DelayedSimChange, later ones extend its deadline, and
 * changes while an update is running (state 2) are ignored. The static accessors let
 * DelayedSimChange read and change private fields while it holds this object's lock.
 */
package unnamed;

/**
 * When sim changes occur, we wait 10 sec to check if the sim changes more.
 */
public final class SimChangeHandler {
    private MainController appController;
    /**
     * Each extendDelay restarts this 10-second wait from the current time.
     */
    private long delayMillis = 10000L;

    private final ChatDatabase callback;

    private int state;// 1 = delay, 2 = update started
    private DelayedSimChange delayTask = null;
    /**
     * SIM presence as last applied; compared with the live reading to detect a net change.
     */
    private boolean simAvailable;

    public SimChangeHandler(MainController appController, ChatDatabase callback) {
        this.appController = appController;
        this.callback = callback;
    }

    /**
     * Start session, check if sim present.
     */
    public synchronized void start() {
        state = 0;
        NotifySession session = new NotifySession(this, callback);

        if (LicenseStore.isAccountIdEmpty()) {
            session.disabled = true;
        } else {
            simAvailable = DeviceInfo2.hasSim2Imsi();
            // don't run if no sim available
            if (!simAvailable) {
                session.disabled = true;
            } else {
                // set the session to start
                appController.session = session;
            }
        }
        // Set in every branch, so reclaimSession can later enable a session that started disabled.
        appController.pendingSession = session;
        session.start3();
    }

    /**
     * Restart the session.
     */
    private void restartSession() {
        if (LicenseStore.isAccountIdEmpty()) {
            AppUtils.log(6325914093139939857L, new Object[0]);
            return;
        }
        simAvailable = DeviceInfo2.hasSim2Imsi();
        if (simAvailable) {
            NotifySession session = new NotifySession(this, callback);
            appController.session = session;
            session.start3();
        }
    }

    public synchronized void onSimStateChanged() {
        if (LicenseStore.isAccountIdEmpty()) {
            return;
        }
        
        AppUtils.log(2337818762088554012L, new Object[]{new StringBuffer().append(DeviceInfo2.hasSim2Imsi()).toString(), new StringBuffer().append(simAvailable).toString()});
        // Live presence equals the applied value, so there is no net change to debounce.
        if (DeviceInfo2.hasSim2Imsi() == simAvailable) {
            return;
        }

        if (state == 2) {
            AppUtils.log(-6058715289347146432L, new Object[0]);
            return;
        } else if (state == 1) {
            // State 1 means a task is already waiting, so only its deadline moves.
            delayTask.extendDelay();
            AppUtils.log(-3752479289372947098L, new Object[0]);
        } else {
            state = 1;
            delayTask = new DelayedSimChange(this);
            delayTask.start();
            AppUtils.log(2093340690179461949L, new Object[0]);
        }
    }

    /**
     * Returns disabled so the caller unregisters a disabled session rather than using it.
     */
    public synchronized boolean detachSession(NotifySession old) {
        appController.pendingSession = null;
        return old.disabled;
    }

    /**
     * Re-enables the parked disabled session instead of building a new one, and marks the SIM
     * available.
     */
    public synchronized boolean reclaimSession() {
        NotifySession ms = appController.pendingSession;
        if (ms != null && ms.disabled) {
            ms.disabled = false;
            appController.session = ms;
            simAvailable = true;
            AppUtils.log(-1738548966679191942L, new Object[0]);
            return true;
        } else {
            return false;
        }
    }

    static long getDelayMillis(SimChangeHandler handler) {
        return handler.delayMillis;
    }

    static boolean isSimAvailable(SimChangeHandler handler) {
        return handler.simAvailable;
    }

    static int setState(SimChangeHandler handler, int state) {
        handler.state = state;
        return state;
    }

    static MainController getAppController(SimChangeHandler handler) {
        return handler.appController;
    }

    static boolean setSimAvailable(SimChangeHandler handler, boolean available) {
        handler.simAvailable = available;
        return available;
    }

    static void retrySession(SimChangeHandler handler) {
        handler.restartSession();
    }

    static DelayedSimChange clearDelayTask(SimChangeHandler handler, DelayedSimChange task) {
        handler.delayTask = task;
        return task;
    }
}
