/*
 * Thread that reloads member data for the owning GroupChatScreen. It empties the cached names and
 * addresses in the session info and passes the info to saveInfo. It then copies names into the
 * member JIDs and addresses into the admin JIDs, and merges the admins into the members. From
 * these it sets the add-member and admin flags and gives the member list its data and commands.
 * Finally it refreshes the icon, menu and labels and sends two requests through the session
 * manager.
 */
package unnamed;

import java.util.Vector;

final class ItemRefreshTask extends SafeThread
{
    private final GroupChatScreen owner;

    ItemRefreshTask(final GroupChatScreen owner, final String name) {
        super(name);
        this.owner = owner;
    }

    public final void execute() {
        // Names and addresses are emptied only when present, before saveInfo receives the info;
        // copyNames and copyAddresses below read whatever that call leaves.
        if (!GroupChatScreen.getSession(this.owner).info.hasNoNames()) {
            GroupChatScreen.getSession(this.owner).info.clearNames();
        }
        if (!GroupChatScreen.getSession(this.owner).info.hasNoAddresses()) {
            GroupChatScreen.getSession(this.owner).info.clearAddresses();
        }
        final ChatSessionManager chatSessionManager;
        (chatSessionManager = ChatSessionManager.getInstance()).getStore().saveInfo(GroupChatScreen.getSession(this.owner).jid, GroupChatScreen.getSession(this.owner).info);
        GroupChatScreen.setMemberJids(this.owner, GroupChatScreen.getSession(this.owner).info.copyNames());
        GroupChatScreen.setAdminJids(this.owner, GroupChatScreen.getSession(this.owner).info.copyAddresses());

        // Each admin JID missing from the members is appended, creating the vector if it is null,
        // so admins also appear as member rows.
        if (GroupChatScreen.getAdminJids(this.owner) != null) {
            if (GroupChatScreen.getMemberJids(this.owner) == null) {
                GroupChatScreen.setMemberJids(this.owner, new Vector());
            }
            for (int i = 0; i < GroupChatScreen.getAdminJids(this.owner).size(); i++) {
                if (!GroupChatScreen.getMemberJids(this.owner).contains(GroupChatScreen.getAdminJids(this.owner).elementAt(i))) {
                    GroupChatScreen.getMemberJids(this.owner).addElement(GroupChatScreen.getAdminJids(this.owner).elementAt(i));
                }
            }
        }

        // Adding members is allowed for admins, or when the own JID is among the members.
        GroupChatScreen.setCanAddMember(this.owner, GroupChatScreen.isAdminOf(this.owner) || GroupChatScreen.getMemberJids(this.owner).contains(chatSessionManager.ownJid));

        GroupChatScreen.getMemberList(this.owner).setMembers(GroupChatScreen.getMemberJids(this.owner));
        // The admin JIDs become the member list's pending list, which drives labels through
        // shouldShowMember.
        GroupChatScreen.getMemberList(this.owner).setPendingList(GroupChatScreen.getAdminJids(this.owner));

        GroupChatScreen.getMemberList(this.owner).setGroupKey(GroupChatScreen.getSession(this.owner).info.lastAddress);
        // Without local admin rights only the header text is set, and none of the row commands
        // below are installed.
        if (!GroupChatScreen.isLocallyAdminOf(this.owner)) {
            GroupChatScreen.getHeaderLabel(this.owner).setText(LangResources.getString(703));
        }
        else {
            // Admin is true if the own JID passes shouldShowMember over the admin list with
            // lastAddress, or if isAdminOf already holds.
            GroupChatScreen.setAdmin(this.owner, (GroupChatScreen.isLocallyAdminOf(this.owner) && GroupChatScreen.shouldShowMember(GroupChatScreen.getAdminJids(this.owner), ChatSessionManager.getInstance().ownJid, GroupChatScreen.getSession(this.owner).info.lastAddress)) || GroupChatScreen.isAdminOf(this.owner));

            if (GroupChatScreen.canAddMemberOf(this.owner)) {
                GroupChatScreen.getMemberList(this.owner).setKickCommand(this.owner.removeMemberCommand);
            }
            if (!GroupChatScreen.isAdminOf(this.owner) && GroupChatScreen.canAddMemberOf(this.owner)) {
                GroupChatScreen.getMemberList(this.owner).setInviteCommand(this.owner.makeAdminCommand);
            }
            if (GroupChatScreen.canAddMembersOf(this.owner)) {
                GroupChatScreen.getMemberList(this.owner).setSelectedItem(this.owner.addMemberCommand);
            }
            GroupChatScreen.getMemberList(this.owner).setExtraCommand(GroupChatScreen.getRemoveButton(this.owner));
        }
        // The reset comes after the commands are installed, so the rebuilt rows use them.
        GroupChatScreen.getMemberList(this.owner).reset();
        GroupChatScreen.setIconOf(this.owner, GroupChatScreen.loadIconOf(this.owner));
        GroupChatScreen.refreshMenuOf(this.owner);
        // The member label shows string 699 and lastAddress's display name only when lastAddress
        // is non-empty.
        if (GroupChatScreen.getSession(this.owner).info.lastAddress != null && GroupChatScreen.getSession(this.owner).info.lastAddress.length() > 0) {
            GroupChatScreen.getMemberLabel(this.owner).setText(new StringBuffer().append(LangResources.getString(699)).append(" ").append(ChatSessionManager.getInstance().getDisplayName(GroupChatScreen.getSession(this.owner).info.lastAddress)).toString());
        }
        // Non-admins see a footer built from string 700 with the date and time of lastSeenMillis,
        // when that is positive.
        if (!GroupChatScreen.isAdminOf(this.owner) && GroupChatScreen.getSession(this.owner).info.lastSeenMillis > 0L) {
            GroupChatScreen.getFooterLabel(this.owner).setText(LangResources.getStringWith(700, TimeFormatter2.formatDate(GroupChatScreen.getSession(this.owner).info.lastSeenMillis, true), TimeFormatter2.formatTime(GroupChatScreen.getSession(this.owner).info.lastSeenMillis)));
        }
        chatSessionManager.sendSimple((byte)48);
        // The group JID is sent as type 124 using String.getBytes, which uses the platform default
        // encoding.
        ChatSessionManager.getInstance().sendBytes(GroupChatScreen.getGroupJid(this.owner).getBytes(), (byte)124);
    }
}
