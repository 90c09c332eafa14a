/*
 * Tracks one contact's presence state and last-seen time and sends them as a type 4 packet through
 * the manager's engine. New instances start at state 2 with last-seen 0. publish encodes a request
 * from the current fields, and an encoding failure is only logged, so nothing is retried. expire
 * overwrites last-seen with -1 before publishing.
 */
package unnamed;

import java.io.IOException;

public final class ContactPresence {
    private PresenceManager owner;
    private String jid;
    public int state;
    public long lastSeen;

    public ContactPresence(PresenceManager pm, String jid) {
        this(pm, jid, 2, 0L);
    }

    private ContactPresence(PresenceManager pm, String jid, int state, long lastSeen) {
        this.owner = pm;
        this.jid = jid;
        this.state = 2;
        this.lastSeen = 0L;
    }

    public final void expire(long when) {
        lastSeen = -1L;
        publish();
    }

    public final void publish() {
        try {
            byte[] payload = MessageCodec.pendingTaskToBytes(
                    new PresenceRequest(jid, state, lastSeen));
            PresenceManager.getEngine(owner).sendPacket(payload, (byte) 4);
            return;
        } catch (IOException ioe) {
            AppUtils.logEntry(-358210581138444232L, new Object[0]);
            return;
        }
    }
}
