/*
 * Handles the commands of the chat selection screen opened from a StringListScreen. Select and
 * deselect toggle the focused row in the MultiSelectList and copy the change into the owner's
 * items. Edit asks for confirmation and hands a DeferredRemoval to the dialog. Done, close and ok
 * return to the owner screen. DeferredRemoval reaches the adapter and screen through the static
 * accessors at the end.
 */
package unnamed;

final class ListItemListener implements CommandListener2 {
    private final StringListScreen owner;
    private final ChatSelectScreen screen;
    private final MultiSelectList adapter;
    private final int maxSelect;

    ListItemListener(StringListScreen owner, ChatSelectScreen screen, MultiSelectList adapter, int maxSelect) {
        this.owner = owner;
        this.screen = screen;
        this.adapter = adapter;
        this.maxSelect = maxSelect;
    }

    public final boolean handleCommand(MenuCommand command, Widget component) {
        if (command == this.owner.selectCommand || command == this.owner.deselectCommand) {
            // A result of -1 means no row has focus, so the command is consumed with no change.
            int selectedIndex = this.screen.listView.getSelectedIndex();
            if (selectedIndex == -1) {
                return true;
            }
            String str = this.adapter.getJid(selectedIndex);
            // toggle reports the row's new state: true adds the jid to the owner and false removes
            // it. addItem ignores duplicates and removeItem ignores absent jids.
            if (this.adapter.toggle(selectedIndex)) {
                this.owner.addItem(str);
            } else {
                this.owner.removeItem(str);
            }
            // After the first change, done replaces close on the screen.
            this.screen.showCommand(this.owner.doneCommand);
            this.screen.hideCommand(this.owner.closeCommand);
            // With a limit, the search text shows the running count: 2 chosen out of 5 gives
            // "2/5". A limit of 0 skips this.
            if (this.maxSelect > 0) {
                int itemCount = this.owner.getItemCount();
                this.screen.saveSearch(new StringBuffer().append(itemCount).append("/").append(this.maxSelect).toString());
            }
            if (!Widget.hasGestures) {
                this.screen.moveFocus(6);
            }
            this.screen.listView.reload();
            return true;
        } else if (command == this.owner.editCommand) {
            int selectedIndex2 = this.screen.listView.getSelectedIndex();
            String item = this.adapter.getJid(selectedIndex2);
            Dialogs.showConfirm(LangResources.getString(425), new DeferredRemoval(this, item), this.screen, false);
            return true;
        } else if (command == this.owner.doneCommand) {
            ChatSessionManager.getInstance().setScreen(this.owner);
            return true;
        } else if (command == this.owner.closeCommand || command == this.owner.okCommand) {
            ChatSessionManager.getInstance().setScreen(this.owner);
            return true;
        } else {
            return false;
        }
    }

    static MultiSelectList getAdapter(ListItemListener x0) {
        return x0.adapter;
    }

    static ChatSelectScreen getScreen(ListItemListener x0) {
        return x0.screen;
    }
}
