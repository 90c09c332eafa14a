/*
 * A one-shot background thread that SimChangeHandler starts after a SIM change. It sleeps until a
 * deadline, which extendDelay pushes back on each further change. Then, holding the handler's
 * lock, it compares live SIM presence with the handler's recorded value. On a difference it tears
 * down the active session, or it reclaims or restarts one. Either way it finishes by setting the
 * handler's state to 0 and clearing its delay task, so the next change starts a fresh thread.
 */
package unnamed;

// gets called any time the sim state changes, to wait for further state changes
final class DelayedSimChange extends SafeThread {
    /**
     * Deadline in epoch milliseconds; extendDelay rewrites it from the handler's thread while
     * execute reads it.
     */
    private long fireAtMillis;
    private final SimChangeHandler owner;

    public DelayedSimChange(SimChangeHandler owner) {
        super("delayed sim change");
        this.owner = owner;
        fireAtMillis = System.currentTimeMillis() + SimChangeHandler.getDelayMillis(owner);
    }

    public void extendDelay() {
        fireAtMillis = System.currentTimeMillis() + SimChangeHandler.getDelayMillis(owner);
    }

    public void execute() {
        // waiting
        for (;;) {
            // Sleeps until 25 ms past the deadline. If extendDelay moved the deadline during the
            // sleep, the check fails and the loop sleeps the remaining time.
            AppUtils.sleep(fireAtMillis-System.currentTimeMillis()+25L);
            if (System.currentTimeMillis() > fireAtMillis) {
                break;
            }
        }

        synchronized (owner) {
            boolean ssa = DeviceInfo2.hasSim2Imsi();
            // Presence matches the recorded value, so the SIM returned to its earlier state and
            // nothing is applied.
            if (ssa == SimChangeHandler.isSimAvailable(owner)) {
                AppUtils.log(5428393651842411916L, new Object[0]);
                SimChangeHandler.setState(owner, 0);
            } else {
                SimChangeHandler.setState(owner, 2);

                AppUtils.log(5343489985930828596L, new Object[]{new StringBuffer().append(ssa).toString()});
                // The SIM was present and is now gone, so the session is disconnected and dropped,
                // controller counters are cleared, mode 8 is set and the SIM is marked
                // unavailable.
                if (SimChangeHandler.isSimAvailable(owner)) {
                    SimChangeHandler.getAppController(owner).session.disconnect();
                    SimChangeHandler.getAppController(owner).session = null;
                    // clear the notification id
                    SimChangeHandler.getAppController(owner).chatRunner.updateStatus(null, null);

                    SimChangeHandler.getAppController(owner).chatRunner.pendingRefresh = false;
                    SimChangeHandler.getAppController(owner).unreadCount = 0;
                    SimChangeHandler.getAppController(owner).dirty = true;

                    SimChangeHandler.getAppController(owner).stateMachine.setMode(8);

                    SimChangeHandler.setSimAvailable(owner, false);
                } else {
                    // reuse the disabled session, else start a new one
                    if (!owner.reclaimSession()) {
                        // Otherwise the SIM has appeared; retrySession builds a new session, which
                        // it does only when the account id and SIM checks pass.
                        SimChangeHandler.retrySession(owner);
                    }

                    SimChangeHandler.getAppController(owner).stateMachine.clearMode(24);
                }
                SimChangeHandler.setState(owner, 0);
            }
            SimChangeHandler.clearDelayTask(owner, null);
        }
    }
}
