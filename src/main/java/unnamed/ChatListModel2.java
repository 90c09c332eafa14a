/*
 * Backs the export list. Rows are the ChatEntry objects in the vector passed in, and the selection
 * is a Hashtable keyed by jid that holds only TRUE values, because deselecting removes the key.
 * getItem builds a fresh renderer wrapped in a CheckBoxItem that reflects the current selection.
 * toggleSelected and selectAll raise the changed flag, which hasMore reads and clears.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class ChatListModel2 implements ListModel {
    private Vector chats;
    private Hashtable selection;
    private boolean changed;
    private final ChatExportScreen owner;

    public ChatListModel2(ChatExportScreen owner, Vector chats) {
        this.owner = owner;
        this.changed = false;
        this.chats = chats;
        this.selection = new Hashtable();
    }

    /**
     * True only when the jid is present and maps to TRUE.
     */
    public final boolean isSelected(String jid) {
        if (this.selection.containsKey(jid) && Boolean.TRUE.equals(this.selection.get(jid))) {
            return true;
        }
        return false;
    }

    public final void toggleSelected(String jid) {
        this.changed = true;
        boolean currentState = this.isSelected(jid);
        this.setSelected(jid, !currentState);
    }

    public final void selectAll(boolean select) {
        for (int i = 0; i < this.chats.size(); ++i) {
            ChatEntry entry = (ChatEntry)this.chats.elementAt(i);
            // Null entries are skipped, so they are never selected.
            if (entry == null) continue;
            this.setSelected(entry.jid, select);
        }
        this.changed = true;
    }

    private void setSelected(String jid, boolean select) {
        if (select) {
            this.selection.put(jid, Boolean.TRUE);
        } else {
            // Removing the key on deselect keeps the table to selected jids only, so
            // getSelectedKeys can return its keys directly.
            this.selection.remove(jid);
        }
    }

    /**
     * The result follows Hashtable enumeration order, not list order.
     */
    public final Vector getSelectedKeys() {
        Vector result = new Vector();
        Enumeration keys = this.selection.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            result.addElement(key);
        }
        return result;
    }

    public final int getRowHeight() {
        return 55;
    }

    public final int getRowCount() {
        if (this.chats != null) {
            return this.chats.size();
        }
        return 0;
    }

    /**
     * Returns up to count renderers starting at start, stopping at the last row; for example, with
     * 5 rows, start 3 and count 4 give rows 3 and 4.
     */
    public final Vector getItems(int start, int count) {
        int maxIndex = this.getRowCount() - 1;
        Vector result = new Vector(count);
        for (int i = 0; i < count && start + i <= maxIndex; ++i) {
            result.addElement(this.getItem(start + i));
        }
        return result;
    }

    /**
     * Builds a new renderer on every call; its checkbox state is a snapshot taken at that moment.
     */
    public final ItemRenderer getItem(int index) {
        ChatEntry entry = (ChatEntry)this.chats.elementAt(index);
        ChatListItem item = new ChatListItem(this.owner, entry);
        return new CheckBoxItem(item, this.isSelected(entry.jid), false);
    }

    public final MenuCommand getRowCommand(int index) {
        return ChatExportScreen.getStartItem();
    }

    public final Vector getRowItems(int row) {
        return null;
    }

    // Returns whether the selection changed since the last call and clears the flag
    public final boolean hasMore() {
        boolean wasChanged = this.changed;
        this.changed = false;
        return wasChanged;
    }

    public final String getChatName(int index) {
        ChatEntry entry = (ChatEntry)this.chats.elementAt(index);
        if (entry != null) {
            return entry.jid;
        }
        return "";
    }
}
