/*
 * Member list view for a group chat, built on MessageListView. loadItems supplies the member JIDs.
 * When selectedItem is set, one extra row at the index taken from nextIndex shows a fixed label
 * and carries that command. Every other member row gets its own command vector, built from the
 * leave, kick, invite, delete and extra commands that the caller installs through the setters.
 * Rows that GroupChatScreen.shouldShowMember picks out from pendingList also get a label. The
 * constructor and addPending call reset, which rebuilds the rows.
 */
package unnamed;

import java.util.Vector;

final class GroupOptionsMenu extends MessageListView
{
    private Vector members;
    private Vector pendingList;
    private String groupKey;
    private final boolean isAdmin;
    private MenuCommand leaveCommand;
    private MenuCommand kickCommand;
    private MenuCommand selectedItem;
    private MenuCommand deleteCommand;
    private MenuCommand extraCommand;
    private MenuCommand inviteCommand;
    private int selectedIndex;

    public GroupOptionsMenu(final Vector members, final Vector pendingList, final String groupKey, final boolean isAdmin, final MenuCommand leaveCommand, final MenuCommand deleteCommand, final Screen screen) {
        super(null, screen);
        this.setMembers(members);
        this.setPendingList(pendingList);
        this.setGroupKey(groupKey);
        this.isAdmin = isAdmin;
        this.leaveCommand = leaveCommand;
        this.deleteCommand = deleteCommand;
        // Admins have index 543 reserved in the base view before the rows are built.
        if (this.isAdmin) {
            this.reserveIndex(543);
        }
        this.reset();
    }

    /**
     * Converts selectedIndex with toAbsolute before comparing, and is false whenever no selected
     * command is set.
     */
    private boolean isSelectedIndex(final int index) {
        if (this.selectedItem != null && index == this.toAbsolute(this.selectedIndex)) {
            return true;
        }
        return false;
    }

    public final void setPendingList(final Vector pendingList) {
        this.pendingList = pendingList;
    }

    public final void setGroupKey(final String groupKey) {
        this.groupKey = groupKey;
    }

    public final void setKickCommand(final MenuCommand kickCommand) {
        this.kickCommand = kickCommand;
    }

    /**
     * A non-null command takes the next free index from the base view; null sets the index to -1.
     */
    public final void setSelectedItem(final MenuCommand selectedItem) {
        if ((this.selectedItem = selectedItem) != null) {
            this.selectedIndex = this.nextIndex();
        }
        else {
            this.selectedIndex = -1;
        }
    }

    public final void setInviteCommand(final MenuCommand inviteCommand) {
        this.inviteCommand = inviteCommand;
    }

    public final void setExtraCommand(final MenuCommand extraCommand) {
        this.extraCommand = extraCommand;
    }

    protected final Vector loadItems() {
        return this.members;
    }

    public final MenuCommand getRowCommand(final int index) {
        if (!this.isSelectedIndex(index)) {
            return null;
        }
        return this.selectedItem;
    }

    /**
     * Returns null for the selected row and for the own JID. Own-index rows defer to the
     * superclass.
     */
    public final Vector getRowItems(final int index) {
        if (this.isSelectedIndex(index)) {
            return null;
        }
        if (this.isOwnIndex(index)) {
            return super.getRowItems(index);
        }
        final String jid = this.getJid(index);
        if (ChatSessionManager.getInstance().ownJid.equals(jid)) {
            return null;
        }
        final Vector<MenuCommand> vector = new Vector<MenuCommand>();
        final String s = ChatSessionManager.getInstance().getDisplayName(jid);
        // The leave and kick commands are shared objects, so their labels are rewritten with this
        // member's display name each time a row's commands are built.
        this.leaveCommand.setLabel(LangResources.getStringWithArg(297, s));
        if (!vector.contains(this.leaveCommand)) {
            vector.addElement(this.leaveCommand);
        }
        if (this.kickCommand != null) {
            this.kickCommand.setLabel(LangResources.getStringWithArg(269, s));
            if (!vector.contains(this.kickCommand)) {
                vector.addElement(this.kickCommand);
            }
        }
        // Invite is offered only to non-admins, and only when shouldShowMember is false for this
        // member.
        if (!this.isAdmin && this.inviteCommand != null && !GroupChatScreen.shouldShowMember(this.pendingList, jid, this.groupKey)) {
            vector.addElement(this.inviteCommand);
        }
        // Delete is added only for JIDs the session manager reports as unregistered.
        if (ChatSessionManager.getInstance().isUnregistered(jid)) {
            vector.addElement(this.deleteCommand);
        }
        if (this.extraCommand != null) {
            vector.addElement(this.extraCommand);
        }
        return vector;
    }

    public final ItemRenderer getItem(final int index) {
        // The selected row is drawn as plain text, string 252 for non-admins and 546 for admins.
        if (this.isSelectedIndex(index)) {
            String labelText;
            if (!this.isAdmin) {
                labelText = LangResources.getString(252);
            }
            else {
                labelText = LangResources.getString(546);
            }
            return new TextItemRenderer(TextUtils2.plainFont, 5264208, labelText);
        }
        final ItemRenderer item = super.getItem(index);
        if (!(item instanceof TextItem)) {
            return item;
        }
        final TextItem dualTextItem;
        (dualTextItem = (TextItem)item).setLabel(GroupChatScreen.shouldShowMember(this.pendingList, this.getJid(index), this.groupKey) ? LangResources.getString(267) : (String)null);
        return item;
    }

    public final void setMembers(final Vector members) {
        this.members = members;
    }

    /**
     * Appends the JID only once and then rebuilds the rows; pendingList must be non-null.
     */
    public final void addPending(final String jid) {
        if (!this.pendingList.contains(jid)) {
            this.pendingList.addElement(jid);
        }
        this.reset();
    }
}
