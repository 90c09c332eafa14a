package unnamed;

import java.util.Vector;

/**
 * The blocked contacts: their names, one a row. "Unblock" asks and then
 * takes the selected contact off the block list.
 */
public final class PrivacyDetailScreen extends Screen implements ListModel {
    private final MenuCommand backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
    private final MenuCommand unblockCommand = new MenuCommand(LangResources.getString(440), MenuCommand.PRIORITY_10, 0);
    private final Screen parent;
    private final ContactListView list;
    private final LinkTextItem emptyLabel;
    private Vector jids;

    public PrivacyDetailScreen(Screen parent) {
        this.parent = parent;
        this.jids = ChatSessionManager.getInstance().getRecentChats().getKeys();

        Container mainContainer = new Container(8L, true);
        mainContainer.add(new SectionHeader(LangResources.getString(421)));
        this.emptyLabel = new LinkTextItem(null, TextUtils2.smallPlainFont, 4605767);
        this.emptyLabel.setMargins(18, 10, 18, 10);
        mainContainer.add(this.emptyLabel);
        this.list = new ContactListView(this);
        mainContainer.add(this.list);
        addComponent(mainContainer);

        addItem(this.backCommand);
        setFocus2(this.list);
        showCount();
    }

    /** Reads the block list again: it may have changed meanwhile. */
    public final void pause() {
        this.jids = ChatSessionManager.getInstance().getRecentChats().getKeys();
        this.list.reload();
        showCount();
    }

    private void showCount() {
        this.emptyLabel.setText(this.jids.isEmpty() ? LangResources.getString(554) : null);
        requestLayout();
    }

    public final boolean handleCommand(MenuCommand command, Widget source) {
        boolean handled = super.handleCommand(command, source);
        if (command == this.backCommand) {
            ChatSessionManager.getInstance().setScreen(this.parent);
            return true;
        }
        if (command == this.unblockCommand) {
            int index = this.list.getSelectedIndex();
            if (index >= 0 && index < this.jids.size()) {
                Dialogs.showConfirm(LangResources.getString(425),
                        new UnblockAction(this, (String) this.jids.elementAt(index)), this, false);
            }
            return true;
        }
        return handled;
    }

    static void unblock(PrivacyDetailScreen screen, String jid) {
        ChatSessionManager.getInstance().getRecentChats().setEntry(jid, false);
        screen.pause();
        ChatSessionManager.getInstance().setScreen(screen);
    }

    public final int getRowHeight() {
        return 46;
    }

    public final int getRowCount() {
        return this.jids.size();
    }

    public final Vector getItems(int start, int count) {
        Vector items = new Vector();
        for (int i = start; i < start + count && i < this.jids.size(); i++) {
            items.addElement(getItem(i));
        }
        return items;
    }

    public final ItemRenderer getItem(int position) {
        String jid = (String) this.jids.elementAt(position);
        return new CheckmarkListItem(ChatSessionManager.getInstance().resolveDisplayName(jid, true), null, false, false,
                TextUtils2.plainFont, 1);
    }

    public final MenuCommand getRowCommand(int position) {
        return this.unblockCommand;
    }

    public final Vector getRowItems(int index) {
        return null;
    }

    public final boolean hasMore() {
        return false;
    }
}
