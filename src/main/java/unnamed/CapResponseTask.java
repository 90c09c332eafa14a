/*
 * Applies one capability response that covers many jids. Each jid's attribute list is turned into
 * a mask starting from zero; the mask is cached, and it is stored if it differs from the default.
 * Every chat in the pending map that waits on that jid is then narrowed to the jid's mask. Each
 * run accounts for one query batch: after the last batch the pending map is cleared, the overflow
 * count is reset and the manager's continueCheck runs.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses a multi-jid capabilities map and applies it to the {@link CapabilityManager}.
 */
final class CapResponseTask extends SendTask {
    private final CapabilityManager owner;
    private final Hashtable responseMap;

    CapResponseTask(CapabilityManager cm, String taskName, Hashtable allResults) {
        super(taskName);
        this.owner = cm;
        this.responseMap = allResults;
    }

    public final boolean run() {
        new StringBuffer("CAP: got capability response with ")
            .append(this.responseMap.size())
            .append(" jids");
        AppUtils.doNothing();

        Enumeration keys = this.responseMap.keys();
        while (keys.hasMoreElements()) {
            String jid = (String) keys.nextElement();
            Vector attrList = (Vector) this.responseMap.get(jid);
            if (attrList == null) {
                continue; // no attributes for this jid
            }
            CapRecord rec = CapabilityManager.emptyCaps();
            long computedBits = CapabilityManager.doComputeAllCaps(owner, attrList);
            if ((computedBits & 0x400l) > 0) {
                // Means "identity_verification"
                boolean hadNewBitBefore = rec.hasFlag(4096l);
                AppUtils.logEntry(4616103193138025857L, new Object[]{
                    (new StringBuffer()).append("").append(AppUtils.maskJid(jid)).toString(),
                    (new StringBuffer()).append("").append(hadNewBitBefore).toString()
                });
                // Also set 4096
                computedBits |= 4096L;
            }
            // Update the CapRecord
            rec.timestamp = System.currentTimeMillis();
            // rec is a new default record with caps 4096. So the mask is stored whenever the
            // response gives anything other than exactly 4096, and it is cached in every case.
            if (rec.caps != computedBits) {
                rec.caps = computedBits;
                // Store changes
                CapabilityManager.doStoreCaps(owner, jid, rec);
            }
            // Cache in memory
            CapabilityManager.doCacheCaps(owner, jid, rec);

            // Removing the entry means this member no longer counts as pending for later queries
            // of the waiting chats.
            Vector waitingMucs = (Vector) CapabilityManager.getPendingMap(owner).remove(jid);
            if (waitingMucs != null && waitingMucs.size() != 0) {
                for (int j = 0; j < waitingMucs.size(); j++) {
                    String muc = (String) waitingMucs.elementAt(j);
                    CapRecord mucRec = owner.getCaps(muc);
                    long oldM = mucRec.caps;

                    // Waiting chats keep only the bits the member also has, and they always lose
                    // 4096. Example: chat 0x1003 and member 0x1001 give 0x0001.
                    mucRec.caps &= (rec.caps & ~4096L);

                    if (mucRec.caps != oldM
                            || CapabilityManager.isCapsExpired(mucRec)) {
                        mucRec.timestamp = System.currentTimeMillis();
                        // Attempt storing
                        CapabilityManager.doStoreCaps(owner, muc, mucRec);
                    }
                }
            }
        }

        // When a query was split into batches, only the response that brings the count to 0 or
        // below finishes the round.
        CapabilityManager.decrementBatches(owner, 1);
        if (CapabilityManager.getBatchesRemaining(owner) <= 0) {
            CapabilityManager.getPendingMap(owner).clear();
            CapabilityManager.resetOverflow(owner, 0);
            AppUtils.doNothing();
            CapabilityManager.doProcessRetries(owner);
        }
        return true;
    }
}
