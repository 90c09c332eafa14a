package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import com.lanvedor.client.test.WhatsAppBG;
import com.nokia.notifications.NotificationInfo;
import com.nokia.notifications.NotificationMessage;
import com.nokia.notifications.NotificationSession;
import com.nokia.notifications.NotificationSessionFactory;
import com.nokia.notifications.NotificationSessionListener;
import com.nokia.notifications.NotificationState;

/**
 * The background's notification session through the Nokia notifications client
 * (OmbClient) and the phone's enabler: it goes online, gets the phone's notification id, and a
 * message the server pushes to that id reaches the session as NotifySession reads it.
 */
public class NotificationPushTest {

    private static MicroEmulator phone;

    @BeforeClass
    public static void suiteProperties() {
        PhoneTestSetup.install();
        phone = MIDletBridge.getMicroEmulator();
        // the enabler registers the MIDlet by its JAD properties
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return phone.getRecordStoreManager(); }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) {
                return key.equals("MIDlet-1") ? "Lanvedor BG, , " + WhatsAppBG.class.getName()
                        : key.equals("MIDlet-Name") || key.equals("MIDlet-Vendor") ? "Lanvedor" : null;
            }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    @AfterClass
    public static void plainPhone() {
        MIDletBridge.setMicroEmulator(phone);
        System.clearProperty("nna.server");
    }

    private static Object field(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object call(Object o, String name, Object[] args) throws Exception {
        Method[] methods = o.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void aPushedMessageReachesTheNotificationSession() throws Exception {
        StandInWeb.start();
        Object push = field(field(null, server.StandInServer.class, "chat"), server.ChatService.class, "push");
        System.setProperty("nna.server", "127.0.0.1:" + StandInWeb.pushPort);
        final Object lock = new Object();
        final String[] heard = new String[2];
        final NotificationSession[] session = new NotificationSession[1];
        session[0] = NotificationSessionFactory.openSession(new WhatsAppBG(), "notifications.service.example",
                "app", new NotificationSessionListener() {
                    public void stateChanged(NotificationState state) {
                        if (state.getSessionState() == 2) {
                            try {
                                session[0].getNotificationInformation();
                            } catch (Exception e) {
                                fail(e.toString());
                            }
                        }
                    }

                    public void infoReceived(NotificationInfo info) {
                        synchronized (lock) {
                            heard[0] = info.getNotificationId();
                            lock.notifyAll();
                        }
                    }

                    public void messageReceived(NotificationMessage message) {
                        synchronized (lock) {
                            heard[1] = message.getTitle() + " " + new String(
                                    AppUtils.decodeBase64(message.getPayload().getData(), true));
                            lock.notifyAll();
                        }
                    }
                });
        session[0].registerApplication();
        synchronized (lock) {
            for (int i = 0; i < 50 && heard[0] == null; i++) {
                lock.wait(100);
            }
        }
        assertNotNull("the session got the phone's notification id", heard[0]);

        // the client names the id to the chat server (ChatConnectionRunner.sendStatus), which pushes
        call(push, "answer", new Object[] { "4915111111111", new StanzaNode("iq",
                new StanzaAttribute[] { new StanzaAttribute("id", "config_1") }, new StanzaNode[] {
                        new StanzaNode("config", new StanzaAttribute[] { new StanzaAttribute("id", heard[0]),
                                new StanzaAttribute("platform", "nokia") }, (StanzaNode[]) null) }) });
        Thread.sleep(300);   // the enabler names its id to the push server
        call(push, "push", new Object[] { "4915111111111", new StanzaNode("message", new StanzaAttribute[] {
                new StanzaAttribute("from", "4915122222222@s.whatsapp.net"), new StanzaAttribute("id", "M1"),
                new StanzaAttribute("type", "text"), new StanzaAttribute("notify", "Ben") }, (StanzaNode[]) null) });
        synchronized (lock) {
            for (int i = 0; i < 50 && heard[1] == null; i++) {
                lock.wait(100);
            }
        }
        assertNotNull("the pushed message reached the session", heard[1]);
        MessageParser payload = new MessageParser(new java.io.ByteArrayInputStream(
                heard[1].substring(4).getBytes("UTF-8")));
        assertTrue(heard[1], heard[1].startsWith("Ben "));
        assertEquals("4915122222222@s.whatsapp.net", payload.getAttribute("from"));
        assertEquals("M1", payload.getAttribute("id"));
        assertEquals("text", payload.getAttribute("type"));
        session[0].close();
    }
}
