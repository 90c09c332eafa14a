package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The favorites: the contacts the contact sync found on the service (the favorites tab lists them),
 * kept in a file of the private directory: the number of jids, then the jids.
 */
public final class Favorites {

    private Vector jids = new Vector();
    private boolean loaded;

    private static String path() {
        return AppConstants.privateDirectory + "blocked.lst";
    }

    public final synchronized boolean isLoaded() {
        return loaded;
    }

    /** Reads the list; a missing file is an empty list. */
    public final synchronized boolean load() {
        FileConnection fc = null;
        DataInputStream in = null;
        Vector read = new Vector();
        try {
            fc = AppUtils.openFileConnection(path(), Connector.READ);
            if (fc.exists()) {
                in = fc.openDataInputStream();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    read.addElement(AppUtils.internString(in.readUTF()));
                }
            }
        } catch (EOFException e) {
            AppUtils.logEntry(-5931094462138874170L, new Object[]{String.valueOf(read.size())});
        } catch (Throwable e) {
            AppUtils.logEntry(1845709265207617402L, new Object[]{e.toString()});
            return false;
        } finally {
            AppUtils.closeInput(in);
            AppUtils.closeConnection(fc);
        }
        jids = read;
        loaded = true;
        return true;
    }

    public final synchronized boolean save() {
        FileConnection fc = null;
        DataOutputStream out = null;
        try {
            fc = AppUtils.openFileForWrite(path());
            out = fc.openDataOutputStream();
            out.writeInt(jids.size());
            for (int i = 0; i < jids.size(); i++) {
                out.writeUTF((String) jids.elementAt(i));
            }
            out.flush();
            return true;
        } catch (Throwable e) {
            AppUtils.logEntry(-1123586009711545208L, new Object[]{e.toString()});
            return false;
        } finally {
            AppUtils.closeOutput(out);
            AppUtils.closeConnection(fc);
        }
    }

    public final synchronized void reset() {
        jids = new Vector();
    }

    public final synchronized void add(String jid) {
        if (!jids.contains(jid)) {
            jids.addElement(jid);
        }
    }

    /** Puts the jid in the list or takes it out, as set: a jid whose number left the phone book goes out (FileLoadTask). */
    public final synchronized void addName(String jid, boolean inList) throws SyncException {
        set(jid, inList);
    }

    /** Puts the jid in the list or takes it out. */
    public final synchronized void set(String jid, boolean blocked) {
        if (blocked) {
            add(jid);
        } else {
            jids.removeElement(jid);
        }
    }

    public final synchronized int size() {
        return jids.size();
    }

    /** A copy of the jids. */
    public final synchronized Vector getJids() {
        Vector copy = new Vector(jids.size());
        for (int i = 0; i < jids.size(); i++) {
            copy.addElement(jids.elementAt(i));
        }
        return copy;
    }

    /** Orders the list by the names the contacts are shown with. */
    public final synchronized void sort() {
        final ChatSessionManager manager = ChatSessionManager.getInstance();
        jids = Sorts.sortVector(jids, new ObjectComparator() {
            public int compare(Object a, Object b) {
                return manager.getDisplayName((String) a).toLowerCase()
                        .compareTo(manager.getDisplayName((String) b).toLowerCase());
            }
        });
    }

    /** Drops the entries that are not jids and writes the list again if any was dropped. */
    public final synchronized void refresh() {
        int before = jids.size();
        for (int i = jids.size() - 1; i >= 0; i--) {
            String jid = (String) jids.elementAt(i);
            if (jid == null || jid.indexOf('@') <= 0 || jids.indexOf(jid) != i) {
                jids.removeElementAt(i);
            }
        }
        if (jids.size() != before) {
            save();
        }
    }

    // jids of the list that the running contact sync has not met yet
    private Vector unmet = new Vector();

    /** Starts a contact sync over the list (read first if it is not, code 5 if it cannot be): true if the list has jids. */
    public final synchronized boolean hasEntries() throws SyncException {
        if (!loaded && !load()) {
            throw new SyncException((byte) 5, "");
        }
        unmet = getJids();
        return !jids.isEmpty();
    }

    public final synchronized boolean contains(String jid) {
        return jids.contains(jid);
    }

    /** The sync met the jid: it is not missing from the phone book. */
    public final synchronized void mark(String jid) {
        unmet.removeElement(jid);
    }

    /** The sync met the jid without sending it: it is not missing either. */
    public final synchronized void remove(String jid) {
        unmet.removeElement(jid);
    }

    /** The jids the sync did not meet; drop: take them out of the list. */
    public final synchronized Vector collect(boolean drop) {
        Vector missing = unmet;
        unmet = new Vector();
        if (drop) {
            for (int i = 0; i < missing.size(); i++) {
                jids.removeElement(missing.elementAt(i));
            }
        }
        return missing;
    }

    /** True if the list differs from the one in the file. */
    public final synchronized boolean hasChanges() {
        Vector list = jids;
        boolean wasLoaded = loaded;
        load();
        Vector stored = jids;
        jids = list;
        loaded = wasLoaded;
        return !stored.equals(list);
    }

    public final synchronized boolean commit() {
        return save();
    }
}
