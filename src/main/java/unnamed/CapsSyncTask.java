package unnamed;

/**
 * Starts a capability check via the {@link CapabilityManager} and queries the pending jids.
 */
final class CapsSyncTask extends SendTask {
    private final CapabilityManager owner;
    private final boolean forceSync;

    CapsSyncTask(CapabilityManager cm, String taskName, boolean forceSync) {
        super(taskName);
        this.owner = cm;
        this.forceSync = forceSync;
    }

    /**
     * Pending members are queried only when a check actually started. A check skipped by the
     * 12-hour limit sends nothing.
     */
    public final boolean run() {
        boolean started = CapabilityManager.doStartCheck(owner, this.forceSync);
        if (started) {
            CapabilityManager.doQueryPending(owner);
        }

        return true;
    }
}
