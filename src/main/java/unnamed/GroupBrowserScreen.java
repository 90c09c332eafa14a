/*
 * Shows the group chats that the own user shares with the contacts in groupKeys. On first show it
 * starts a PopulateTask thread, which calls loadGroups(true) through loadGroupsFor. That call
 * scans every stored group and appends matches to the groups and groupIds vectors. The list view
 * reads the same vectors through the ListModel methods with loadGroups(false), so rows appear as
 * they are found. Static accessors expose busyFlag, the header and the spinner, so the task can
 * flag new rows and remove the spinner when it finishes. Selecting a row opens that group's
 * ChatScreen, and back returns to the host.
 */
package unnamed;

import java.util.Vector;

final class GroupBrowserScreen extends Screen implements ListModel
{
    private SupportModule host;
    private final MenuCommand backCommand;
    private final MenuCommand selectCommand;
    private final String[] groupKeys;
    private String groupName;
    private Vector groups;
    private Vector groupIds;
    /**
     * Holds Boolean.FALSE until the loader flags rows; hasMore reports its value to the list view.
     */
    private Mailbox busyFlag;
    /**
     * Keeps the loader thread to a single start, even when the screen is shown again.
     */
    private boolean loadStarted;
    private final SectionHeader commonList;
    private final ContactListView groupsBox;
    private final Container container;
    private final ImageItem indicator;

    public GroupBrowserScreen(final SupportModule host, final String[] groupKeys, final String groupName) {
        this.backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);
        this.selectCommand = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 0);
        this.busyFlag = new Mailbox(Boolean.FALSE);
        this.loadStarted = false;
        this.host = host;
        this.groupKeys = groupKeys;
        this.groupName = groupName;
        this.container = new Container(9L, true);
        this.container.setBackgroundColor(16777215);
        this.addComponent(this.container);
        this.indicator = new ImageItem(ImageAssets.smallSpinner, 19, 19);
        this.indicator.setOwner(this);
        // The header is built from string 600 with the group name, and it shows the spinner as its
        // body until loading ends.
        this.commonList = new SectionHeader(LangResources.getStringWithArg(600, groupName));
        this.commonList.setBody(this.indicator);
        this.container.add(this.commonList);
        final Container container = new Container(8L, true);
        this.groupsBox = new ContactListView(this);
        container.add(this.groupsBox);
        this.container.add(container);
        // Only back goes on the screen menu; select is offered per row through getRowCommand.
        this.addItem(this.backCommand);
    }

    public final void showNotify() {
        super.showNotify();
        this.startLoading();
    }

    private void startLoading() {
        if (this.loadStarted) {
            return;
        }
        this.loadStarted = true;
        new PopulateTask(this, "populate common groups", 1).start();
    }

    public final boolean handleCommand(final MenuCommand menuCommand, final Widget widget) {
        final boolean handleCommand = super.handleCommand(menuCommand, widget);
        final ChatSessionManager instance = ChatSessionManager.getInstance();
        if (menuCommand == this.selectCommand) {
            final int selectedIndex;
            // The index is checked against the current row count because the vector may still be
            // growing on the loader thread.
            if ((selectedIndex = this.groupsBox.getSelectedIndex()) >= 0 && selectedIndex < this.getRowCount()) {
                final ChatEntry chat = (ChatEntry)this.groups.elementAt(selectedIndex);
                instance.setScreen(new ChatScreen(chat.jid));
            }
        }
        else {
            // Commands other than select and back return the superclass result. Select and back
            // report handled, even when no valid row is selected.
            if (menuCommand != this.backCommand) {
                return handleCommand;
            }
            instance.setScreen(this.host);
        }

        return true;
    }

    /**
     * Synchronized so the loader's appends and the list view's reads do not interleave. With
     * reload false it only returns the vector, which is null before the first reload. With reload
     * true it creates both vectors on the first call and rescans every key. collectGroups skips
     * JIDs already in groupIds, so repeated scans add no duplicates.
     */
    private synchronized Vector loadGroups(final boolean reload) {
        if (reload) {
            if (this.groups == null) {
                this.groups = new Vector();
                this.groupIds = new Vector();
            }
            for (int i = 0; i < this.groupKeys.length; ++i) {
                collectGroups(this.groups, this.groupIds, this.groupKeys[i]);
            }
        }
        return this.groups;
    }

    // Adds every stored group chat that contains both the given member and the own user
    private static void collectGroups(final Vector groups, final Vector groupIds, final String memberJid) {
        if (groups == null || memberJid == null) {
            return;
        }
        final String ownJid = ChatSessionManager.getInstance().ownJid;
        final ChatStore connection = ChatSessionManager.getInstance().getConnection();
        final ChatDatabase store = ChatSessionManager.getInstance().getStore();
        final Vector chatIds = connection.groupJids();
        for (int i = 0; i < chatIds.size(); ++i) {
            String chatId;
            if ((chatId = (String)chatIds.elementAt(i)) != null) {
                final ChatEntry chat2;
                if ((chat2 = connection.getEntry(chatId)) != null) {
                    // Checking groupIds stops a chat found for an earlier key, or in an earlier
                    // scan, from being added twice.
                    if (!groupIds.contains(chat2.jid)) {
                        Vector copyNames;
                        // When the name list is null or empty, saveInfo is called before the
                        // membership test, which then reads chat2.info directly.
                        if ((copyNames = chat2.info.copyNames()) == null || copyNames.isEmpty()) {
                            store.saveInfo(chat2.jid, chat2.info);
                            chat2.info.copyNames();
                        }
                        // A group qualifies only when both the given member and the own JID are
                        // among its names.
                        if (chat2.info.containsName(memberJid) && chat2.info.containsName(ownJid)) {
                            groups.addElement(chat2);
                            groupIds.addElement(chat2.jid);
                        }
                    }
                }
            }
        }
    }

    public final int getRowHeight() {
        return 52;
    }

    public final int getRowCount() {
        final Vector loadGroups;
        if ((loadGroups = this.loadGroups(false)) != null) {
            return loadGroups.size();
        }
        return 0;
    }

    /**
     * Returns up to count items from start and skips positions past the last row, so the result
     * can be shorter. Example: with 3 rows, start 2 and count 4, only index 2 is added, giving one
     * item.
     */
    public final Vector getItems(final int start, final int count) {
        final Vector vector = new Vector(count);
        for (int lastIndex = this.getRowCount() - 1, i = 0; i < count; ++i) {
            if (start + i <= lastIndex) {
                vector.addElement(this.getItem(start + i));
            }
        }
        return vector;
    }

    /**
     * Builds a new GroupRowItem on each call and returns null before the first load. index must be
     * below getRowCount().
     */
    public final ItemRenderer getItem(int index) {
        final Vector loadGroups;
        if ((loadGroups = this.loadGroups(false)) != null) {
            final ChatEntry chatEntry = (ChatEntry) loadGroups.elementAt(index);
            GroupRowItem groupRowItem;
            groupRowItem = new GroupRowItem(this, chatEntry, this);
            return(groupRowItem);
        }
        return(null);
    }

    /**
     * Every row uses the same select command, and handleCommand reads the selected index.
     */
    public final MenuCommand getRowCommand(final int index) {
        return this.selectCommand;
    }

    public final Vector getRowItems(final int index) {
        return (Vector)null;
    }

    public final boolean hasMore() {
        return this.busyFlag.getBoolean();
    }

    static Vector getGroups(final GroupBrowserScreen groupBrowserScreen) {
        return groupBrowserScreen.groups;
    }

    /**
     * Runs a full rescan with reload true on behalf of the loader thread.
     */
    static Vector loadGroupsFor(final GroupBrowserScreen groupBrowserScreen, final boolean reload) {
        return groupBrowserScreen.loadGroups(true);
    }

    static Mailbox getBusyFlag(final GroupBrowserScreen groupBrowserScreen) {
        return groupBrowserScreen.busyFlag;
    }

    static SectionHeader getCommonList(final GroupBrowserScreen groupBrowserScreen) {
        return groupBrowserScreen.commonList;
    }

    static ImageItem getIndicator(final GroupBrowserScreen groupBrowserScreen) {
        return groupBrowserScreen.indicator;
    }

    static String getGroupName(final GroupBrowserScreen groupBrowserScreen) {
        return groupBrowserScreen.groupName;
    }
}
