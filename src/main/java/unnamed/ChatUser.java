package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Group (or broadcast list) data of a chat: subject, participants and
 * admins, the hash of the participant list the sender key was given to.
 * The participant lists are null while not loaded from the store.
 */
public final class ChatUser {

    // subject and when/by whom it was set
    public String displayName;
    public long mutedUntilMillis;
    public long lastSeenMillis;
    public String lastAddress;

    // sender of the last message and its resolved name
    public String firstNick;
    public String secondNick;
    public String pendingNick;

    public boolean notifyEnabled;
    public int warningCount;
    public boolean canSend = true;
    public boolean viewed;

    public long muteExpiryMillis;

    public String matchedGroupKey;
    public boolean groupKeyMatches;

    // photo of the group
    public Contact2 config;
    public Contact2 contact;
    public String name;
    public int state;

    private Vector names;
    private Vector addresses;
    private String groupKey;

    public static boolean isAdminEntry(Hashtable participants, String jid) {
        String type;
        if ((type = (String) participants.get(jid)) == null) {
            return false;
        }
        return type.equals("admin") || type.equals("superadmin");
    }

    public final boolean hasNoNames() {
        return names == null;
    }

    public final boolean hasNoAddresses() {
        return addresses == null;
    }

    public final void clearNames() {
        names = new Vector();
        groupKey = null;
    }

    public final void clearAddresses() {
        addresses = new Vector();
        groupKey = null;
    }

    public final void trimNames() {
        names = null;
    }

    public final void trimAddresses() {
        addresses = null;
    }

    public final boolean containsName(String jid) {
        return (names != null && names.contains(jid))
                || (addresses != null && addresses.contains(jid));
    }

    public final boolean isMember(String jid) {
        return containsName(jid);
    }

    public final boolean addName(String jid) {
        if (names == null) {
            names = new Vector();
        }
        if (containsName(jid)) {
            return false;
        }
        names.addElement(jid);
        groupKey = null;
        return true;
    }

    public final boolean addAddress(String jid) {
        if (addresses == null) {
            addresses = new Vector();
        }
        if (addresses.contains(jid)) {
            return false;
        }
        if (names != null) {
            names.removeElement(jid);
        }
        addresses.addElement(jid);
        groupKey = null;
        return true;
    }

    public final boolean removeName(String jid) {
        boolean removed = false;
        if (names != null) {
            removed = names.removeElement(jid);
        }
        if (addresses != null) {
            removed |= addresses.removeElement(jid);
        }
        if (removed) {
            groupKey = null;
        }
        return removed;
    }

    public final boolean replaceName(String oldJid, String newJid) {
        int i;
        if (names != null && (i = names.indexOf(oldJid)) != -1) {
            names.setElementAt(newJid, i);
        } else if (addresses != null && (i = addresses.indexOf(oldJid)) != -1) {
            addresses.setElementAt(newJid, i);
        } else {
            return false;
        }
        groupKey = null;
        return true;
    }

    public final boolean removeEntries(Vector jids) {
        boolean changed = false;
        for (int i = 0; i < jids.size(); i++) {
            changed |= removeName((String) jids.elementAt(i));
        }
        return changed;
    }

    // makes a participant an admin
    public final boolean moveNameToAddresses(String jid) {
        if (names == null || !names.removeElement(jid)) {
            return false;
        }
        if (addresses == null) {
            addresses = new Vector();
        }
        addresses.addElement(jid);
        return true;
    }

    // makes an admin a plain participant
    public final boolean removeAddress(String jid) {
        if (addresses == null || !addresses.removeElement(jid)) {
            return false;
        }
        if (names == null) {
            names = new Vector();
        }
        names.addElement(jid);
        return true;
    }

    public final Vector getNamesOrArchive() {
        if (names == null && addresses == null) {
            return null;
        }
        return copyAllEntries();
    }

    public final int getNameCount() {
        return (names != null ? names.size() : 0)
                + (addresses != null ? addresses.size() : 0);
    }

    public final Vector copyNames() {
        return copy(names);
    }

    public final Vector copyAddresses() {
        return copy(addresses);
    }

    public final Vector copyAllEntries() {
        Vector all = new Vector(getNameCount());
        if (addresses != null) {
            for (int i = 0; i < addresses.size(); i++) {
                all.addElement(addresses.elementAt(i));
            }
        }
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                all.addElement(names.elementAt(i));
            }
        }
        return all;
    }

    public final String[] toNameArray() {
        if (names == null && addresses == null) {
            return null;
        }
        Vector all = copyAllEntries();
        String[] result = new String[all.size()];
        all.copyInto(result);
        return result;
    }

    // hash of the current participant list
    public final String getGroupKey() {
        if (groupKey == null) {
            groupKey = ChatEntry.computeHash(copyAllEntries());
        }
        return groupKey;
    }

    // remembers the participant hash the sender key was last given to
    public final void checkGroupKey(String key) {
        matchedGroupKey = key;
        groupKeyMatches = key != null && key.equals(getGroupKey());
    }

    // the participants changed: store the new list under its hash
    public final void refreshGroupKey(String groupJid, boolean save) {
        groupKey = null;
        String key;
        if ((key = getGroupKey()) == null) {
            groupKeyMatches = false;
            return;
        }
        if (save) {
            HashStore.save(groupJid, key, copyAllEntries());
        }
        groupKeyMatches = key.equals(matchedGroupKey);
    }

    public final long getMuteTime() {
        return muteExpiryMillis;
    }

    private static Vector copy(Vector v) {
        if (v == null) {
            return null;
        }
        Vector result = new Vector(v.size());
        for (int i = 0; i < v.size(); i++) {
            result.addElement(v.elementAt(i));
        }
        return result;
    }
}
