/*
 * Base screen for editing a list of names, optionally capped by getMaxItems, with a count label
 * and a list view drawn from items. While the list is not full, index 0 of items holds an empty
 * placeholder. refresh keeps the placeholder in step with every add and remove, and every count
 * leaves it out. The add command opens a ChatSelectScreen whose ListItemListener passes each
 * selection back through addItem and removeItem. Confirm drops the placeholder before handing the
 * list to the subclass through onConfirm.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public abstract class StringListScreen extends Screen {
    public static final Font font = TextUtils2.smallPlainFont;
    private MenuCommand confirmCommand;
    protected final MenuCommand okCommand;
    private MenuCommand backCommand;
    protected final MenuCommand addCommand;
    protected final MenuCommand editCommand;
    protected final MenuCommand selectCommand;
    protected final MenuCommand deselectCommand;
    protected final MenuCommand doneCommand;
    protected final MenuCommand closeCommand;
    protected final MenuCommand deleteCommand;
    protected final Container layout;
    private LinkTextItem countLabel;
    private final RosterList itemAdapter;
    private final ContactListView listView;
    private Screen returnScreen;
    protected final Vector items;
    /**
     * True while index 0 of items holds the empty placeholder; every count subtracts it.
     */
    protected boolean hasPlaceholder;

    protected abstract void onConfirm();

    public StringListScreen(Screen _returnScreen, MenuCommand _backCommand, String headerTitle, Vector initialItems) {
        this.confirmCommand = new MenuCommand(LangResources.getString(223), MenuCommand.PRIORITY_12, 1);
        this.okCommand = new MenuCommand(LangResources.getString(192), MenuCommand.PRIORITY_12, 6);
        this.addCommand = new MenuCommand(LangResources.getString(192), MenuCommand.PRIORITY_10, 0);
        this.editCommand = new MenuCommand(LangResources.getString(440), MenuCommand.PRIORITY_12, 1);
        this.selectCommand = new MenuCommand(LangResources.getString(192), MenuCommand.PRIORITY_10, 0);
        this.deselectCommand = new MenuCommand(LangResources.getString(227), MenuCommand.PRIORITY_10, 0);
        this.doneCommand = new MenuCommand(LangResources.getString(167), MenuCommand.PRIORITY_14, 1);
        this.closeCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
        this.deleteCommand = new MenuCommand(LangResources.getString(227), MenuCommand.PRIORITY_10, 0);
        // A null initialItems counts as empty. The Vector gets one extra slot for the placeholder.
        int initialItemsSize = initialItems != null ? initialItems.size() : 0;
        this.items = new Vector(initialItemsSize + 1);
        for (int i = 0; i < initialItemsSize; i++) {
            this.items.addElement(initialItems.elementAt(i));
        }
        this.returnScreen = _returnScreen;
        this.backCommand = _backCommand;
        // An empty entry at the top stands for "add new" while the list is not full
        if (getMaxItems() == 0 || this.items.size() < getMaxItems()) {
            this.items.insertElementAt("", 0);
            this.hasPlaceholder = true;
        } else {
            this.hasPlaceholder = false;
        }
        // These calls use the MenuCommand overload of addItem, which adds back and confirm to the
        // screen's commands and not to the list of names.
        addItem(this.backCommand);
        addItem(this.confirmCommand);
        this.layout = new Container(8, true);
        addComponent(this.layout);
        this.layout.add(new SectionHeader(headerTitle));
        configureHandler(null, null, null, null, getHeight(), true);
        Container countContainer = new Container(4, false);
        countContainer.setMargins2(17, 9, 9, 16);
        this.layout.add(countContainer);
        LinkTextItem maxLabel = new LinkTextItem(LangResources.getString(getTitleId()), font, 4605767);
        this.countLabel = new LinkTextItem(null, font, 12632514);
        this.countLabel.setAnchor(24);
        // For right-to-left languages the count is added first and the anchors are swapped, so the
        // label and count appear mirrored.
        if (DeviceInfo2.isRtlLanguage()) {
            this.countLabel.setAnchor(20);
            maxLabel.setAnchor(24);
            countContainer.add(this.countLabel);
            countContainer.add(maxLabel);
        } else {
            countContainer.add(maxLabel);
            countContainer.add(this.countLabel);
        }
        this.itemAdapter = new RosterList(this);
        this.listView = new ContactListView(this.itemAdapter);
        this.layout.add(this.listView);
        setFocus2(this.listView);
        updateCount();
    }

    protected abstract int getTitleId();

    /**
     * Shows the count without the placeholder and adds "/max" when a limit is set: 3 names with a
     * limit of 5 show "3/5", and with no limit they show "3".
     */
    protected void updateCount() {
        int count = this.items.size() - (this.hasPlaceholder ? 1 : 0);
        String countText = Integer.toString(count);
        int maxItems = getMaxItems();
        if (maxItems > 0) {
            countText = new StringBuffer().append(countText).append("/").append(maxItems).toString();
        }
        this.countLabel.setText(countText);
        requestLayout();
    }

    public final boolean handleCommand(MenuCommand widget, Widget parentItemListener) {
        // The superclass sees every command first, and its result is returned only for commands
        // this screen does not handle.
        boolean handled = super.handleCommand(widget, parentItemListener);
        if (widget == this.backCommand) {
            goBack();
        } else if (widget == this.addCommand) {
            // The selection adapter receives this screen's items Vector and limit, and
            // ListItemListener writes each selection back here.
            MultiSelectList adapter = new MultiSelectList(this.selectCommand, this.deselectCommand, this.editCommand, this.items, false, this, getMaxItems());
            ChatSelectScreen screen = new ChatSelectScreen(getTitle(), adapter);
            int maxItems = getMaxItems();
            int itemCount = getItemCount();
            if (maxItems > 0) {
                screen.saveSearch(new StringBuffer().append(itemCount).append("/").append(maxItems).toString());
            }
            // Ok is shown only on the Asha platform. Close is shown everywhere and is swapped for
            // done after the first change.
            if (PlatformDetector.ashaPlatform) {
                screen.showCommand(this.okCommand);
            }
            screen.showCommand(this.closeCommand);
            screen.setListener(new ListItemListener(this, screen, adapter, maxItems));
            ChatSessionManager.getInstance().setScreen(screen);
        } else if (widget == this.deleteCommand) {
            removeItem(this.itemAdapter.getJid(this.listView.getSelectedIndex()));
        } else if (widget == this.confirmCommand) {
            // Requires more than one element; with the placeholder present, that means at least
            // one real name. The placeholder is removed before onConfirm, so the subclass sees
            // only real entries.
            if (this.items.size() > 1) {
                if (this.hasPlaceholder) {
                    this.items.removeElementAt(0);
                }
                onConfirm();
            }
        } else {
            return handled;
        }
        return true;
    }

    public final void addItem(String jid) {
        // Duplicates are ignored; only a real change re-checks the placeholder and updates the
        // count.
        if (!this.items.contains(jid)) {
            this.items.addElement(jid);
            refresh();
            updateCount();
        }
    }

    public final void removeItem(String jid) {
        // Absent names are ignored, so the empty placeholder string can be passed without effect
        // only when it is not in the list.
        if (this.items.contains(jid)) {
            this.items.removeElement(jid);
            refresh();
            updateCount();
        }
    }

    public final int getItemCount() {
        return this.items.size() - (this.hasPlaceholder ? 1 : 0);
    }

    private boolean isFull() {
        int maxItems = getMaxItems();
        // A limit of 0 means there is no limit, so the list is never full.
        if (maxItems == 0) {
            return false;
        }
        if (getItemCount() >= maxItems) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the placeholder in step with the limit: it is removed once the real count reaches the
     * limit and reinserted at index 0 when the count drops below it. With a limit of 2, adding a
     * second name removes it, and deleting one brings it back. The adapter is then reset so the
     * view shows the new contents.
     */
    private synchronized void refresh() {
        boolean full = isFull();
        if (this.hasPlaceholder) {
            if (full) {
                this.items.removeElementAt(0);
                this.hasPlaceholder = false;
            }
        } else if (!full) {
            this.items.insertElementAt("", 0);
            this.hasPlaceholder = true;
        }
        this.itemAdapter.reset();
        requestLayout();
    }

    protected final KeyboardAwareCanvas createKeyboardHandler() {
        return new KeyboardLayoutCanvas(this);
    }

    protected abstract int getMaxItems();

    protected abstract String getTitle();

    /**
     * Subclasses may override this; by default it returns to the screen given to the constructor.
     */
    protected void goBack() {
        ChatSessionManager.getInstance().setScreen(this.returnScreen);
    }
}
