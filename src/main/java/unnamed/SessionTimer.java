package unnamed;

/**
 * The background MIDlet's side of waiting for the registration SMS.
 * <p/>
 * The foreground asks with packet 86 (ChatSessionManager.sendReceipt): the
 * time it asked, which names the wait, and 1 to wait or 0 to stop waiting.
 * An {@link SmsCodeWaiter} then listens for the SMS for up to 30 minutes from
 * that time. The foreground is told with packet 86 too: the wait's time,
 * whether an SMS is being waited for, and the time the wait began; a wait
 * that ended (code received, stopped or run out) is told as not waiting.
 * A code that came is left in setting 27 for the foreground to submit.
 */
public final class SessionTimer {
    /** How long the SMS is waited for after it was asked for. */
    private static final long waitLimit = 1800000L;

    private static SessionTimer instance = null;

    private SmsCodeWaiter session = null;
    // set when a wait ran out with no code; a new wait clears it
    private boolean pending = false;

    private SessionTimer() {
    }

    public static synchronized SessionTimer getInstance() {
        if (instance == null) {
            instance = new SessionTimer();
        }
        return instance;
    }

    /** Packet 86 from the foreground: the wait's time and 1 to wait, 0 to stop. */
    public static void onRequest(byte[] data) {
        long time = AppUtils.readLong(data, 0);
        boolean start = data[8] == 1;
        if (start) {
            getInstance().startTimer(time);
        } else {
            getInstance().stopTimer();
        }
    }

    private synchronized void startTimer(long time) {
        this.pending = false;
        SmsCodeWaiter waiter = this.session;
        if (waiter != null && !waiter.isFinished()) {
            // the wait goes on under the new time
            synchronized (waiter) {
                SmsCodeWaiter.setSessionId(waiter, time);
                SmsCodeWaiter.setStartMillis(waiter, time);
                waiter.notifyAll();
            }
            AppUtils.logEntry(0L, new Object[] { "sms wait renewed", "" + time });
            if (SmsCodeWaiter.isRunning(waiter)) {
                sendTimerUpdate(time, true, time);
            }
            return;
        }
        AppUtils.logEntry(0L, new Object[] { "sms wait started", "" + time });
        waiter = new SmsCodeWaiter(this, time, waitLimit);
        this.session = waiter;
        waiter.start();
    }

    /** Stops the current wait, if any, and tells the foreground. */
    public final synchronized void stopTimer() {
        SmsCodeWaiter waiter = this.session;
        this.session = null;
        if (waiter == null) {
            return;
        }
        long time = SmsCodeWaiter.getSessionId(waiter);
        if (!waiter.isFinished()) {
            waiter.stopWaiting();
        }
        sendTimerUpdate(time, false, time);
    }

    /** Tells the foreground whether the wait of this time is listening, and since when. */
    static void sendTimerUpdate(long time, boolean waiting, long startTime) {
        byte[] data = new byte[17];
        AppUtils.writeLong(data, time, 0);
        data[8] = (byte) (waiting ? 1 : 0);
        AppUtils.writeLong(data, startTime, 9);
        MainController.getInstance().sendPacket(data, (byte) 86);
    }

    /** The code came: the wait is over; the foreground finds the code in setting 27. */
    static void sendTimerStop() {
        SessionTimer timer = getInstance();
        long time;
        synchronized (timer) {
            SmsCodeWaiter waiter = timer.session;
            timer.session = null;
            timer.pending = false;
            time = waiter != null ? SmsCodeWaiter.getSessionId(waiter) : 0L;
        }
        sendTimerUpdate(time, false, time);
    }

    static SmsCodeWaiter getSession(SessionTimer timer) {
        return timer.session;
    }

    static boolean markPending(SessionTimer timer, boolean pending) {
        timer.pending = pending;
        return pending;
    }
}
