package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** A screen's options menu over a list and a text field, and the main screen's update banner. */
public class ScreensAndMenusTest {
    private static final int OPTIONS_KEY = -6, FIRE = -5, DOWN = -2;
    private static final String ME = "491510000001@" + AppConstants.serverHost;
    private static final String BOB = "491510000002@" + AppConstants.serverHost;
    private static final String CARL = "491510000003@" + AppConstants.serverHost;

    @BeforeClass
    public static void phone() throws Exception {
        PhoneTestSetup.install();
        TestDevice.install();
        ChatSessionManager app = ChatSessionManager.getInstance();
        app.ownJid = ME;
        app.getConfig().checkpoint();
        app.getConfig().finishSwap();
    }

    /** A screen that keeps the commands it is handed. */
    private static final class TestScreen extends Screen {
        final Vector run = new Vector();

        TestScreen() {
            sizeChanged(176, 220);
        }

        public boolean handleCommand(MenuCommand command, Widget source) {
            run.addElement(command);
            return super.handleCommand(command, source);
        }

        void key(int code) {
            keyPressed(code);
            keyReleased(code);
        }
    }

    private final MenuCommand message = new MenuCommand("message", MenuCommand.PRIORITY_10, 1);
    private final MenuCommand remove = new MenuCommand("remove", MenuCommand.PRIORITY_10, 3);
    private final MenuCommand admin = new MenuCommand("admin", MenuCommand.PRIORITY_10, 4);
    private final Vector members = new Vector(Arrays.asList(new String[] { CARL, BOB, ME }));

    /** The participants of a group as GroupChatScreen lists them, the user an admin. */
    private GroupOptionsMenu participants(Screen screen) {
        for (int i = 0; i < members.size(); i++) ChatSessionManager.getInstance().resolvePhoneName((String) members.elementAt(i), true);
        GroupOptionsMenu model = new GroupOptionsMenu(members, new Vector(Arrays.asList(new String[] { ME })), ME, false, message,
                new MenuCommand("add contact", MenuCommand.PRIORITY_10, 2), screen);
        model.setKickCommand(remove);
        model.setInviteCommand(admin);
        model.setSelectedItem(new MenuCommand("add", MenuCommand.PRIORITY_10, 5));   // the last row: Add participants
        model.reset();
        return model;
    }

    @Test
    public void aParticipantsMenuRunsTheEntryChosenForTheRowSelectedAndTheListDoesNotMove() {
        TestScreen screen = new TestScreen();
        GroupOptionsMenu model = participants(screen);
        ContactListView participants = new ContactListView(model);
        screen.addComponent(participants);
        screen.setFocus2(participants);
        screen.layoutChildren();
        participants.setSelectedIndex(members.indexOf(BOB));
        screen.layoutChildren();

        screen.key(OPTIONS_KEY);
        screen.key(DOWN);
        MenuCommand chosen = ((WidgetCommand) screen.rootPane.getCurrentCommand()).baseCommand;
        screen.layoutChildren();   // as each paint does while the menu is open
        assertEquals("the rows behind the menu stay where they were", 0, participants.getScrollY());
        screen.key(FIRE);
        assertSame(chosen, screen.run.lastElement());
        assertTrue(chosen == remove || chosen == admin);
        assertEquals("the list behind the menu kept its row", members.indexOf(BOB), participants.getSelectedIndex());
    }

    @Test
    public void keysGoToTheMenuNotToTheTextFieldWhileTheMenuIsOpen() {
        TestScreen screen = new TestScreen();
        TextInputField2 field = new TextInputField2(screen, null, 100, 0, -1, 1, 1);
        screen.addComponent(field);
        screen.addItem(new MenuCommand("one", MenuCommand.PRIORITY_12, 1));
        screen.addItem(new MenuCommand("two", MenuCommand.PRIORITY_12, 2));
        screen.setFocus2(field);

        screen.key(OPTIONS_KEY);
        assertTrue("the open menu takes the field's keys", TextInputField2.isSuspended(field));
        screen.key(FIRE);
        assertFalse("the menu closed: the field takes them again", TextInputField2.isSuspended(field));
    }

    @Test
    public void aRowSelectedBeforeTheListIsLaidOutLeavesItsBoxAtTheTop() {
        ScrollPanel box = new ScrollPanel();   // as the main screen's search field over its list
        box.add(new Separator(28, 0));
        ContactListView list = new ContactListView(participants(new TestScreen()));
        box.add(list);
        list.setSelectedIndex(0);
        box.layoutContent(176, 196);
        assertEquals("the search field stays on top", 0, box.getScrollY());
        box.layoutContent(176, 108);   // a menu opens over the lower part
        assertEquals("the rows stay where they were under the menu", 0, box.getScrollY());
    }

    @Test
    public void theUpdateBannerLeavesTheListsBelowItTheirRoom() {
        Container tab = new Container(9L, true);   // as MainScreen's tab container
        UpgradePanel banner = new UpgradePanel(null, null, null, false, false);
        Container lists = new Container(8L, true);
        tab.add(banner);
        tab.add(lists);
        tab.layoutContent(176, 200);
        assertTrue(banner.getHeight() < 100);
        assertEquals(200 - banner.getHeight() - banner.getMarginLeft() - banner.getMarginRight(), lists.getHeight());
    }

    @Test
    public void aListScreensSubtitleStandsUnderItsTitleAndItsFooterBelowTheList() throws Exception {
        Field subtitle = ItemListScreen.class.getDeclaredField("subtitleLabel");
        Field footer = ItemListScreen.class.getDeclaredField("footerLabel");
        subtitle.setAccessible(true);
        footer.setAccessible(true);
        ItemListScreen quality = new ItemListScreen("Media auto-download", "Choose when");   // as QualityForm opens
        assertNotNull(subtitle.get(quality));
        assertNull(footer.get(quality));
        assertNotNull(footer.get(new ItemListScreen("Title", "Subtitle", "Footer")));
    }
}
