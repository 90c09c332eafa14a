/*
 * Keeps an ordered list of group participants in a non-idle chat state and broadcasts only the
 * most recently added one. updateMember is the entry point: it removes the participant's old
 * entry, appends a new one for any state other than 1 or 2, and resends. Each append restarts a
 * 25-second timer, and its task empties the list and resends. The list and the resend share one
 * lock, while the timer field is replaced outside it.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class GroupComposingState {
    private PresenceManager owner;
    private String groupJid;
    private Vector pending;
    private SafeTimer timer;
    private Object lock;

    public GroupComposingState(PresenceManager pm, String groupJid) {
        this.owner = pm;
        this.lock = new Object();
        this.groupJid = groupJid;
        this.pending = new Vector();
    }

    public final void updateMember(String participant, int state) {
        ChatEntry chat = PresenceManager.getEngine(owner).chatStore.getEntry(groupJid);
        if (chat == null) {
            return;
        }
        if (chat.info == null) {
            return;
        }
        synchronized (lock) {
            // The earlier entry is dropped first, so a participant is listed at most once and
            // moves to the end when updated.
            boolean wasPending = removePending(participant);
            // States 1 and 2 only withdraw the participant, and a resend happens only if something
            // was actually removed.
            if (state == 1) {
                if (wasPending) {
                    sendPending();
                }
                return;
            }
            if (state == 2) {
                if (wasPending) {
                    sendPending();
                }
                return;
            }
            pending.addElement(new ComposingEntry(this, participant, state));
            sendPending();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        // the pending list is cleared if no update arrives within 25 seconds
        timer = new SafeTimer("group composing timer", 2);
        timer.schedule(new ComposingTimeoutTask(this, this), 25000L);
    }

    /**
     * Removes only the first matching entry; a null participant or list reports nothing removed.
     */
    private boolean removePending(String participant) {
        if (participant == null) {
            return false;
        }
        if (pending == null) {
            return false;
        }
        synchronized (lock) {
            int size = pending.size();
            ComposingEntry entry;
            for (int i = 0; i < size; i++) {
                entry = (ComposingEntry) pending.elementAt(i);
                if (entry != null) {
                    if (participant.equals(entry.jid)) {
                        pending.removeElementAt(i);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public final void sendPending() {
        synchronized (lock) {
            try {
                byte[] payload;
                // An empty list sends kind 1 with no participant; otherwise the last entry wins.
                // For example, pending [A kind 0, B kind 3] sends B with kind 3, and after B
                // leaves it sends A with kind 0.
                if (pending.isEmpty()) {
                    payload = MessageCodec.pendingTaskToBytes(new PresenceRequest(groupJid, 1, null));
                } else {
                    ComposingEntry last = (ComposingEntry) pending.lastElement();
                    payload = MessageCodec.pendingTaskToBytes(new PresenceRequest(groupJid, last.kind, last.jid));
                }
                PresenceManager.getEngine(owner).sendPacket(payload, (byte) 108);
            } catch (IOException ioe) {
                AppUtils.logEntry(-277540532751828112L, new Object[0]);
            }
        }
    }

    public final void clear() {
        synchronized (lock) {
            pending.removeAllElements();
        }
    }

    /**
     * Used by the timeout task to drop the timer reference; the second argument is ignored and the
     * result is always null.
     */
    static SafeTimer clearTimer(GroupComposingState state, SafeTimer timer) {
        state.timer = null;
        return null;
    }
}
