package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin rules the group screens follow. GroupChatScreen.shouldShowMember decides who is an admin
 * (ItemRefreshTask uses it for the user, GroupOptionsMenu for each member); GroupOptionsMenu.getRowItems gives
 * the commands of a member's row, with the remove / make-admin commands that ItemRefreshTask hands it only
 * when the user is an admin.
 */
public class GroupAdminRulesTest {

    private static final String ME = "491510000001@" + AppConstants.serverHost;
    private static final String CREATOR = "491510000002@" + AppConstants.serverHost;
    private static final String ADMIN = "491510000003@" + AppConstants.serverHost;
    private static final String MEMBER = "491510000004@" + AppConstants.serverHost;

    private final MenuCommand openChat = new MenuCommand("chat", MenuCommand.PRIORITY_10, 1);
    private final MenuCommand addContact = new MenuCommand("add", MenuCommand.PRIORITY_10, 2);
    private final MenuCommand remove = new MenuCommand("remove", MenuCommand.PRIORITY_10, 3);
    private final MenuCommand makeAdmin = new MenuCommand("admin", MenuCommand.PRIORITY_10, 4);

    @BeforeClass
    public static void phone() {
        PhoneTestSetup.install();
        ChatSessionManager app = ChatSessionManager.getInstance();
        app.ownJid = ME;
        app.getConfig().checkpoint();   // as start2 does before the caches are opened
        app.getConfig().finishSwap();   // as FlushTask does: the contact caches may be read
    }

    private static Vector list(String[] jids) {
        Vector v = new Vector();
        for (int i = 0; i < jids.length; i++) v.addElement(jids[i]);
        return v;
    }

    @Test
    public void anAdminIsOneOfTheListedAdminsOrElseTheCreator() {
        Vector admins = list(new String[] { ADMIN });
        assertTrue(GroupChatScreen.shouldShowMember(admins, ADMIN, CREATOR));
        assertFalse(GroupChatScreen.shouldShowMember(admins, MEMBER, CREATOR));
        assertFalse("a listed admin set overrides the creator",
                GroupChatScreen.shouldShowMember(admins, CREATOR, CREATOR));
        // no admins known: only the creator counts
        assertTrue(GroupChatScreen.shouldShowMember(new Vector(), CREATOR, CREATOR));
        assertTrue(GroupChatScreen.shouldShowMember(null, CREATOR, CREATOR));
        assertFalse(GroupChatScreen.shouldShowMember(null, MEMBER, CREATOR));
        assertFalse(GroupChatScreen.shouldShowMember(null, MEMBER, null));
    }

    /** The member list of a group as GroupChatScreen builds it, with the commands ItemRefreshTask sets. */
    private GroupOptionsMenu memberList(Vector members, Vector admins, boolean userIsAdmin, boolean broadcast) {
        ChatSessionManager app = ChatSessionManager.getInstance();
        for (int i = 0; i < members.size(); i++) app.resolvePhoneName((String) members.elementAt(i), true);
        GroupOptionsMenu menu = new GroupOptionsMenu(members, admins, CREATOR, broadcast, openChat, addContact, null);
        if (userIsAdmin) {
            menu.setKickCommand(remove);
            if (!broadcast) menu.setInviteCommand(makeAdmin);
        }
        return menu;
    }

    private static int row(Vector members, String jid) {
        return members.indexOf(jid);
    }

    @Test
    public void anAdminMayRemoveAnyoneAndPromoteThoseNotYetAdmin() {
        Vector members = list(new String[] { ME, CREATOR, ADMIN, MEMBER });
        Vector admins = list(new String[] { ME, ADMIN });
        GroupOptionsMenu menu = memberList(members, admins, true, false);

        Vector forMember = menu.getRowItems(row(members, MEMBER));
        assertTrue(forMember.contains(openChat));
        assertTrue(forMember.contains(remove));
        assertTrue(forMember.contains(makeAdmin));

        Vector forAdmin = menu.getRowItems(row(members, ADMIN));
        assertTrue(forAdmin.contains(remove));
        assertFalse("already an admin", forAdmin.contains(makeAdmin));

        assertNull("no commands on the user's own row", menu.getRowItems(row(members, ME)));
    }

    @Test
    public void aMemberWhoIsNoAdminMayOnlyOpenAChat() {
        Vector members = list(new String[] { ME, CREATOR, MEMBER });
        GroupOptionsMenu menu = memberList(members, list(new String[] { CREATOR }), false, false);

        Vector forMember = menu.getRowItems(row(members, MEMBER));
        assertTrue(forMember.contains(openChat));
        assertFalse(forMember.contains(remove));
        assertFalse(forMember.contains(makeAdmin));
        assertTrue("not in the phone book: may be added", forMember.contains(addContact));
    }

    @Test
    public void aBroadcastListHasNoAdminsToMake() {
        Vector members = list(new String[] { ME, MEMBER });
        GroupOptionsMenu menu = memberList(members, new Vector(), true, true);
        // even with the command handed in, a broadcast list offers no make-admin
        menu.setInviteCommand(makeAdmin);
        Vector forMember = menu.getRowItems(row(members, MEMBER));
        assertTrue(forMember.contains(remove));
        assertFalse(forMember.contains(makeAdmin));
    }
}
