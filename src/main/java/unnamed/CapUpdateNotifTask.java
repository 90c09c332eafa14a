package unnamed;

import java.util.Vector;

/**
 * Applies feature changes from an incremental update.
 */
final class CapUpdateNotifTask extends SendTask {
    private final CapabilityManager owner;
    private final String jid;
    private final Vector capNames;

    CapUpdateNotifTask(CapabilityManager cm, String taskName, String jid, Vector capList) {
        super(taskName);
        this.owner = cm;
        this.jid = jid;
        this.capNames = capList;
    }

    /**
     * The update is applied on top of the jid's current bits, so features not named keep their
     * state.
     */
    public final boolean run() {
        // Start from the jid's record
        CapRecord rec = owner.getCaps(this.jid);

        AppUtils.logEntry(7078322972613952981L, new Object[]{
            (new StringBuffer()).append("").append(AppUtils.maskJid(this.jid)).toString()
        });

        long oldCaps = rec.caps;
        long newCaps = CapabilityManager.doComputeCaps(owner, rec.caps, this.capNames);
        // An unchanged mask is still rewritten once it is older than six hours, which refreshes
        // its timestamp.
        if (newCaps != oldCaps || CapabilityManager.isCapsExpired(rec)) {
            rec.caps = newCaps;
            rec.timestamp = System.currentTimeMillis();
            AppUtils.logEntry(2960745516060632065L, new Object[]{
                new StringBuffer().append("").append(AppUtils.maskJid(this.jid)).toString(),
                (new StringBuffer()).append("").append(rec).toString()
            });
            // Save to persistent store
            CapabilityManager.doStoreCaps(owner, this.jid, rec);
            // Apply the new mask to every chat this jid is a member of
            CapabilityManager.doMaskCaps(owner, this.jid, rec.caps);
        }
        return true;
    }
}
