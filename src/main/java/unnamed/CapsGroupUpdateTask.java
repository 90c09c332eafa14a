/*
 * Task that runs fetchCaps for one chat, passing triggerRefresh as requeue so that the chat's
 * stale members are also queried when it is set.
 */
package unnamed;

final class CapsGroupUpdateTask extends SendTask {
    private final CapabilityManager owner;
    private final String jid;
    private final boolean triggerRefresh;

    CapsGroupUpdateTask(CapabilityManager cm, String taskName, String jid, boolean triggerRefresh) {
        super(taskName);
        this.owner = cm;
        this.jid = jid;
        this.triggerRefresh = triggerRefresh;
    }

    public final boolean run() {
        CapabilityManager.doFetchCaps(owner, this.jid, this.triggerRefresh);
        return true;
    }
}
