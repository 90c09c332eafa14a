/*
 * Stores a set of jids in a Hashtable that maps each jid to itself, with a dirty flag marking
 * changes not yet persisted. Changes made through setEntry mark the set dirty and then ask the
 * chat session manager to send a logout request; addEntry and load do not mark it unless asked.
 * Serialization is an int count followed by that many UTF strings, written by writeTo and read
 * back by readFrom, with toBytes and load wrapping them over byte arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class JidSet {
    private Hashtable entries = new Hashtable();
    private boolean dirty = false;

    /**
     * Also resets dirty, so a cleared set counts as already saved.
     */
    public final void clearEntries() {
        entries.clear();
        dirty = false;
    }

    public final void addEntry(String jid) {
        // Re-adding an existing jid replaces the same value, so duplicates collapse; Hashtable
        // rejects a null key.
        entries.put(jid, jid);
    }

    private void addAndMark(String jid) {
        if (jid != null) {
            addEntry(jid);
            dirty = true;
        }
    }

    private void removeAndMark(String jid) {
        if (jid != null) {
            entries.remove(jid);
            dirty = true;
        }
    }

    public final boolean contains(String jid) {
        if (jid != null && entries.get(jid) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns a snapshot copy, unlike getEntries, which exposes the live table to callers.
     */
    public final Vector getKeys() {
        Vector list = new Vector();
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            list.addElement(keys.nextElement());
        }
        return list;
    }

    public final Hashtable getEntries() {
        return entries;
    }

    public final int getSize() {
        return entries.size();
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void clearDirty() {
        dirty = false;
    }

    public final void load(byte[] data, boolean keepDirty) {
        // Inputs of zero or one byte are ignored and leave the current entries untouched.
        if (data == null || data.length <= 1) {
            return;
        }
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            readFrom(dis, keepDirty);
        } catch (IOException ioe) {
            // A read error is only logged; entries read before the failure stay, because readFrom
            // cleared the table first.
            AppUtils.logEntry(5720483438217796168L, new Object[]{ioe});
        } finally {
            AppUtils.closeInput(dis);
            AppUtils.closeInput(bais);
        }
    }

    public final void readFrom(DataInputStream dis, boolean keepDirty) throws IOException {
        entries.clear();
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            String jid = AppUtils.internString(dis.readUTF());
            entries.put(jid, jid);
        }
        // Without keepDirty the flag keeps its previous value rather than being cleared.
        if (keepDirty) {
            dirty = true;
        }
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            writeTo(dos);
            return baos.toByteArray();
        } finally {
            AppUtils.closeOutput(dos);
            AppUtils.closeOutput(baos);
        }
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        // Order follows the Hashtable enumeration, so it can differ from the order jids were
        // added.
        dos.writeInt(entries.size());
        Enumeration values = entries.elements();
        while (values.hasMoreElements()) {
            dos.writeUTF((String) values.nextElement());
        }
    }

    /**
     * Null jids are skipped by both helpers, yet the logout request is sent regardless.
     */
    protected final void setEntry(String jid, boolean include) {
        if (include) {
            addAndMark(jid);
        } else {
            removeAndMark(jid);
        }
        ChatSessionManager.getInstance().sendLogoutRequest();
    }
}
