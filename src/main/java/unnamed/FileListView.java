/*
 * Lists chats as rows whose source and look depend on a mode fixed at construction. Mode 0 shows
 * sorted non-broadcast chats, mode 1 the connection's non-group JIDs, and mode 2 defers to
 * MessageListView. loadItems picks the JIDs, getItem turns the JID at an index into a row, and
 * layoutOverlay lays out the overlay only in mode 2.
 */
package unnamed;

import java.util.Vector;

final class FileListView extends MessageListView {

    private int mode = 0;

    public FileListView(MenuCommand c1, MenuCommand c2, int mode) {
        super(c1, c2, null);
        this.mode = mode;
    }

    protected final Vector loadItems() {
        if (this.mode == 0) {
            // Broadcast entries are dropped; only the jid of each remaining entry is kept, in
            // sorted order.
            Vector list = ChatSessionManager.getInstance().getConnection().sortedEntries();
            Vector displayList = new Vector(list.size());
            for (int i2 = 0; i2 < list.size(); i2++) {
                if (!((ChatEntry) list.elementAt(i2)).isBroadcast()) {
                    displayList.addElement(((ChatEntry) list.elementAt(i2)).jid);
                }
            }
            return displayList;
        }
        if (this.mode == 1) {
            return ChatSessionManager.getInstance().getConnection().nonGroupJids();
        }
        if (this.mode == 2) {
            return super.loadItems();
        }
        // Any other mode value yields no list.
        return null;
    }

    public final ItemRenderer getItem(int i) {
        if (this.mode == 0) {
            String jid = getJid(i);
            ChatEntry chat = ChatSessionManager.getInstance().getConnection().getEntry(jid);
            // Without a chat entry or its info, the row falls back to the generic builder.
            if (chat == null || chat.info == null) {
                return super.buildInfo(getJid(i));
            }
            FileListItem item = new FileListItem(chat, this.getTheme());
            if (!chat.info.viewed) {
                item.markUnviewed();
            }
            return item;
        }
        if (this.mode == 2) {
            return super.buildInfo(getJid(i));
        }
        // Every mode other than 0 and 2 lands here; the unviewed mark then applies only to group
        // JIDs whose info is unviewed.
        String jid = getJid(i);
        ChatEntry chat = ChatSessionManager.getInstance().getConnection().getEntry(jid);
        FileListItem item = new FileListItem(chat, this.getTheme());
        if (ChatEntry.isGroupJid(jid) && chat != null && chat.info != null && !chat.info.viewed) {
            item.markUnviewed();
        }
        return item;
    }

    public final void layoutOverlay(int i, int i2) {
        if (this.mode == 2) {
            super.layoutOverlay(i, i2);
        }
    }
}
