package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvedor.client.test.ContactListMidlet;
import com.lanvedor.client.test.WhatsAppBG;

/**
 * The account's end (deleted, or its login refused) brings the phone back to the
 * registration, the main screen follows the connection state, and the notification session
 * starts once the phone is registered. The foreground's packets go through
 * ChatSessionManager.dispatchPacket as the background's link hands them on.
 */
public class AccountAndConnectionTest {

    @BeforeClass
    public static void phone() throws Exception {
        PhoneTestSetup.install();
        TestDevice.install();
        PrivacyStore.init();
        ChatSessionManager.loadStringResources();
        Field midlet = ContactListMidlet.class.getDeclaredField("instance");
        midlet.setAccessible(true);
        if (midlet.get(null) == null) {
            ContactListMidlet screens = new ContactListMidlet();
            screens._display = new DisplayManager(null);
            midlet.set(null, screens);
        }
    }

    /** Registered, terms accepted and the first sync done, as the registration leaves the store. */
    private static void registered() throws Exception {
        PrivacyStore.setString(5, "4915100000022");
        PrivacyStore.set(4, -1);
        PrivacyStore.setBoolean(16, true);
        PrivacyStore.setBoolean(6, true);
    }

    /** The settings these tests write (the registration's), as the other tests left them. */
    private static final int[] KEYS = { 4, 5, 6, 16 };
    private final SettingEntry[] kept = new SettingEntry[KEYS.length];

    @Before
    public void keep() {
        for (int i = 0; i < KEYS.length; i++) {
            kept[i] = new SettingEntry(KEYS[i], PrivacyStore.getValue(KEYS[i]));
        }
    }

    @After
    public void restore() throws Exception {
        PrivacyStore.init(); // the background's dropped setting is read back from the store
        PrivacyStore.setAll(kept);
    }

    @Test
    public void aDeletedAccountIsNotLoggedInAgainAndItsMessageHistoryGoes() throws Exception {
        registered();
        CryptoUtil.setProvider(CryptoHelper.getInstance()); // as ChatSessionManager does at the start
        MainController background = MainController.getInstance();
        background.chatDb = new MessagingService(null, null);
        background.chatStore = new ChatStore("4915100000022@" + AppConstants.serverHost, null);
        String chat = "4915100000023@" + AppConstants.serverHost;
        assertTrue(background.chatDb.putMessageAndWait(new Message(chat, "hello alice zq", null), null, null));
        background.chatStore.loadAll(background.chatDb); // the chat list, as the background reads it at its start
        assertTrue(background.isAccountValid());
        background.onRemoved(); // the server's answer to the removal (RemoveCallback)
        assertFalse("the chat runner no longer logs in", background.isAccountValid());
        assertNull(background.chatStore.getEntry(chat));
        background.chatDb.flush();
        ChatStore restarted = new ChatStore("4915100000022@" + AppConstants.serverHost, null);
        restarted.loadAll(background.chatDb);
        assertNull("the chat's history is gone", restarted.getEntry(chat));
    }

    @Test
    public void aRefusedLoginBringsTheUserBackToTheRegistration() throws Exception {
        registered();
        ChatSessionManager app = ChatSessionManager.getInstance();
        app.dispatchPacket(new byte[] { 4 }, (byte) 17); // the background's login was refused
        assertTrue(app.getCurrentScreen() instanceof SmsVerifyScreen);
        assertEquals(0, LicenseStore.getPlatformCode());
    }

    @Test
    public void theMainScreensTabFollowsTheConnection() throws Exception {
        ChatSessionManager app = ChatSessionManager.getInstance();
        FavoritesScreen favorites = new FavoritesScreen(null, 1);
        app.dispatchPacket(new byte[] { 0 }, (byte) 17);
        Widget icon = favorites.getCurrentItem();
        app.dispatchPacket(new byte[] { 3 }, (byte) 17); // the connection went: the background retries
        assertEquals(2, app.getConnectionState()); // offline, as the Getting ready screen says it
        assertNotSame("the tab's spinner", icon, favorites.getCurrentItem());
        app.dispatchPacket(new byte[] { 1 }, (byte) 17);
        assertEquals(1, app.getConnectionState()); // connecting
        app.dispatchPacket(new byte[] { 0 }, (byte) 17);
        assertSame(icon, favorites.getCurrentItem());
    }

    @Test
    public void theNotificationSessionStartsOnceThePhoneIsRegistered() throws Exception {
        System.setProperty("com.nokia.multisim.imsi.sim2", "262010000000022");
        MainController background = MainController.getInstance();
        NotifySession before = background.session;
        String jid = background.ownJid;
        PrivacyStore.setString(5, "");
        SimChangeHandler handler = new SimChangeHandler(background, null);
        Field delay = SimChangeHandler.class.getDeclaredField("delayMillis");
        delay.setAccessible(true);
        delay.setLong(handler, 100L); // the SIM-change wait, 10 s on the phone
        Field field = MainController.class.getDeclaredField("simChanges");
        field.setAccessible(true);
        Object kept = field.get(background);
        field.set(background, handler);
        Field midlet = WhatsAppBG.class.getDeclaredField("instance");
        midlet.setAccessible(true);
        Object running = midlet.get(null);
        midlet.set(null, new WhatsAppBG()); // the notifications installer checks the enabler for the running suite
        try {
            handler.start(); // the background's start, not registered yet: no session
            assertSame(before, background.session);
            PrivacyStore.setString(5, "4915100000022");
            background.dispatchPacket(new byte[0], (byte) 73); // the registration is done
            for (int i = 0; i < 100 && background.session == before; i++) {
                Thread.sleep(50L);
            }
            assertNotSame(before, background.session);
            assertFalse(background.session.disabled);
        } finally {
            field.set(background, kept);
            midlet.set(null, running);
            background.ownJid = jid;
            System.clearProperty("com.nokia.multisim.imsi.sim2");
        }
    }

    @Test
    public void aPhoneRegisteredAgainUploadsItsKeysAgainAtItsLogin() throws Exception {
        MainController background = MainController.getInstance();
        KeyManager kept = background.keyStore;
        if (background.chatDb == null) {
            background.chatDb = new MessagingService(null, null); // the background's task queue
        }
        KeyManager keys = background.keyStore = new KeyManager();
        PreKeyStore preKeys = KeyManager.getStore(keys).getPreKeyStore();
        try {
            new GenKeysTask(keys, "AX_GEN_KEYS").run(); // the keys of the first registration
            preKeys.finishGeneration(); // the server took them (SetPreKeySuccessTask)
            assertFalse(preKeys.hasPrekeys());
            background.dispatchPacket(new byte[0], (byte) 15); // registered again: a new account on the server
            for (int i = 0; i < 100 && !preKeys.hasPrekeys(); i++) {
                Thread.sleep(50L);
            }
            assertTrue("the keys wait for the upload at the login (checkKeys)", preKeys.hasPrekeys());
        } finally {
            background.keyStore = kept;
        }
    }
}
