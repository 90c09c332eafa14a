/*
 * Routes presence and chat-state traffic for individual contacts and groups, keeping one
 * ContactPresence per contact jid and one GroupComposingState per group jid in two tables. Group
 * jids are told apart by ChatEntry.isGroupJid; contact presence goes out as type 4 packets and
 * group presence as type 108, both encoded by MessageCodec and sent through the MainController
 * engine. Direct stanza sends (subscribe, composing, paused) go through the engine's stanza
 * processor under the engine lock with its busy flag set. The contained states reach the engine
 * back through the static getEngine accessor.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PresenceManager {
    private Hashtable contactStates;
    private Hashtable groupStates;
    private MainController engine;

    public PresenceManager() {
        contactStates = new Hashtable();
        groupStates = new Hashtable();
        engine = MainController.getInstance();
    }

    /**
     * Adding a state twice has no effect, because both add paths skip jids already present.
     */
    public final void addState(String stateJid) {
        if (ChatEntry.isGroupJid(stateJid)) {
            addGroupState(stateJid);
        } else {
            addContactState(stateJid);
        }
    }

    /**
     * Tracked groups resend their composing list and untracked groups get a kind 2 request;
     * tracked contacts republish, while untracked contacts get a presence subscription instead.
     */
    public final void sendPresence(String jid) {
        if (ChatEntry.isGroupJid(jid)) {
            GroupComposingState group = getGroupState(jid);
            if (group != null) {
                group.sendPending();
            } else {
                try {
                    byte[] payload = MessageCodec.pendingTaskToBytes(new PresenceRequest(jid, 2, null));
                    engine.sendPacket(payload, (byte) 108);
                } catch (IOException ioe) {
                    AppUtils.logEntry(-1724587650688237007L, new Object[0]);
                }
            }
        } else {
            ContactPresence contact = getContactState(jid);
            if (contact == null) {
                sendStateNow(jid);
            } else {
                contact.publish();
            }
        }
    }

    /**
     * An unseen group is subscribed to and tracked before the state goes out; contacts get the
     * state only when tracked and their presence is not 2.
     */
    public final void sendChatState(String jid, int state, String participant) {
        if (ChatEntry.isGroupJid(jid)) {
            GroupComposingState group = getGroupState(jid);
            if (group == null) {
                sendStateNow(jid);
                GroupComposingState newGroup = new GroupComposingState(this, jid);
                groupStates.put(jid, newGroup);
            }
            dispatchChatState(jid, state, participant);
        } else {
            ContactPresence contact = getContactState(jid);
            if (contact != null) {
                if (contact.state != 2) {
                    dispatchChatState(jid, state, null);
                }
            }
        }
    }

    /**
     * Maps state 0 to composing, 3 to composing with media "audio" and 1 to paused; any other
     * value sends nothing. Without a stanza processor nothing is sent.
     */
    private void dispatchChatState(String jid, int state, String participant) {
        StanzaProcessor connection = null;
        if (engine.stanzaProcessor != null) {
            connection = engine.stanzaProcessor;
        }
        if (connection == null) {
            return;
        }
        // If another send holds the busy flag, the update is logged and dropped rather than
        // waiting for the lock.
        if (engine.busy) {
            AppUtils.logEntry(4645815738593775047L, new Object[0]);
        } else {
            synchronized (engine.lock) {
                try {
                    engine.busy = true;
                    if (state == 0) {
                        connection.sendComposing(jid, participant, null);
                    } else if (state == 3) {
                        connection.sendComposing(jid, participant, "audio");
                    } else if (state == 1) {
                        connection.sendPaused(jid);
                    }
                    return;
                } catch (Exception ex) {
                    AppUtils.logEntry(7526726958062690314L,
                            new Object[]{new StringBuffer().append(AppUtils.maskJid(jid)).toString()});
                    return;
                } finally {
                    // Cleared in finally so an exception from the processor cannot leave the
                    // engine marked busy.
                    engine.busy = false;
                }
            }
        }
        
    }

    private void addGroupState(String groupJid) {
        if (!ChatEntry.isGroupJid(groupJid)) {
            return;
        }
        if (!groupStates.containsKey(groupJid)) {
            groupStates.put(groupJid, new GroupComposingState(this, groupJid));
        }
    }

    /**
     * Drops local tracking first, then reports the group with a kind 2 request on packet type 108.
     */
    public final void removeGroup(String groupJid) {
        groupStates.remove(groupJid);
        try {
            byte[] payload = MessageCodec.pendingTaskToBytes(new PresenceRequest(groupJid, 2, null));
            engine.sendPacket(payload, (byte) 108);
            return;
        } catch (IOException ioe) {
            AppUtils.logEntry(1607384056846002922L, new Object[0]);
            return;
        }
    }

    /**
     * Non-group jids return null even if they happen to be in the table.
     */
    private GroupComposingState getGroupState(String groupJid) {
        if (!ChatEntry.isGroupJid(groupJid)) {
            return null;
        }
        return (GroupComposingState) groupStates.get(groupJid);
    }

    private void addContactState(String contactJid) {
        if (contactStates.containsKey(contactJid)) {
            return;
        }
        contactStates.put(contactJid, new ContactPresence(this, contactJid));
    }

    /**
     * After untracking, sends kind 2 with last-seen 0 on packet type 4.
     */
    public final void removeContact(String contactJid) {
        contactStates.remove(contactJid);
        try {
            byte[] payload = MessageCodec.pendingTaskToBytes(
                    new PresenceRequest(contactJid, 2, 0L));
            engine.sendPacket(payload, (byte) 4);
            return;
        } catch (IOException ioe) {
            AppUtils.logEntry(5747774746692879670L, new Object[0]);
            return;
        }
    }

    public final ContactPresence getContactState(String contactJid) {
        // Group and status jids never carry contact presence, so they return null here.
        if (ChatEntry.isGroupJid(contactJid) || ChatEntry.isStatusJid(contactJid)) {
            return null;
        }
        return (ContactPresence) contactStates.get(contactJid);
    }

    /**
     * Creates a record for unknown jids and publishes only when state or last-seen changed; for
     * example, receiving (2, 100) twice publishes once. The record is stored either way.
     */
    public final void updatePresence(String jid, int state, long lastSeen) {
        ContactPresence presence = (ContactPresence) contactStates.get(jid);
        if (presence == null) {
            presence = new ContactPresence(this, jid);
        }
        boolean changed = presence.state != state || presence.lastSeen != lastSeen;
        presence.state = state;
        presence.lastSeen = lastSeen;
        if (changed) {
            presence.publish();
        }
        contactStates.put(jid, presence);
        // state 2 is also forwarded to every group's composing list
        if (state == 2) {
            Enumeration groups = groupStates.elements();
            while (groups.hasMoreElements()) {
                GroupComposingState composing = (GroupComposingState) groups.nextElement();
                // updateMember with 2 removes the contact from that group's list and resends if it
                // was listed; groups without a chat entry ignore it.
                composing.updateMember(jid, 2);
            }
        }
    }

    /**
     * Creates the group state on first use so updates for unseen groups are not lost.
     */
    public final void updateGroupMember(String groupJid, String participant, int state) {
        if (!ChatEntry.isGroupJid(groupJid)) {
            return;
        }
        GroupComposingState group = (GroupComposingState) groupStates.get(groupJid);
        if (group == null) {
            group = new GroupComposingState(this, groupJid);
            groupStates.put(groupJid, group);
        }
        group.updateMember(participant, state);
    }

    public final boolean hasState(String jid) {
        if (ChatEntry.isGroupJid(jid)) {
            return groupStates.containsKey(jid);
        }
        return contactStates.containsKey(jid);
    }

    /**
     * Subscribes to the jid's presence under the engine lock; a missing stanza processor makes
     * this do nothing.
     */
    public final void sendStateNow(String jid) {
        StanzaProcessor connection = null;
        if (engine.stanzaProcessor != null) {
            connection = engine.stanzaProcessor;
        }
        if (connection == null) {
            return;
        }
        synchronized (engine.lock) {
            engine.busy = true;
        try {
            if (false) {
               throw new IOException();
            }
            connection.subscribePresence(jid);
        } catch (IOException ioe) {
            AppUtils.logEntry(-6449033091315553469L,
                    new Object[]{new StringBuffer().append(AppUtils.maskJid(jid)).toString()});
        }
        engine.busy = false;
      }
    }

    /**
     * Contacts are re-created with default presence (state 2, last-seen 0) under the same jids,
     * while groups are emptied and then dropped, since the new group table stays empty. The chat
     * store is reset last.
     */
    public final void resetStates() {
        Enumeration contacts = contactStates.keys();
        contactStates = new Hashtable();
        while (true) {
            if (!contacts.hasMoreElements()) {
                break;
            }
            String jid = (String) contacts.nextElement();
            contactStates.put(jid, new ContactPresence(this, jid));
        }
        Enumeration groups = groupStates.elements();
        groupStates = new Hashtable();
        while (groups.hasMoreElements()) {
            GroupComposingState group = (GroupComposingState) groups.nextElement();
            group.clear();
        }
        engine.chatStore.reset();
    }

    /**
     * Each contact gets last-seen -1 and republishes, giving one packet per contact.
     */
    public final void expireAllContacts() {
        Enumeration contacts = contactStates.elements();
        while (contacts.hasMoreElements()) {
            ContactPresence contact = (ContactPresence) contacts.nextElement();
            contact.expire(-1L);
        }
    }

    /**
     * Unlike resetStates, this only empties both tables locally and sends nothing.
     */
    public final void reset() {
        AppUtils.logEntry(-8852368688142039117L, new Object[0]);
        contactStates.clear();
        groupStates.clear();
    }

    /**
     * Lets ContactPresence and GroupComposingState reach the engine to send their packets.
     */
    static MainController getEngine(PresenceManager manager) {
        return manager.engine;
    }
}
