package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvedor.client.test.WhatsAppBG;

/**
 * Contacting support. The request SupportScreen hands the background (packet 21) is
 * sent by SupportInfoSender as one upload with both logs to the server stand-in; a request that
 * could not go out is kept and sent again at the next login.
 */
public class SupportRequestTest {

    private static File serverData;

    @BeforeClass
    public static void phoneAndServer() throws Exception {
        serverData = StandInWeb.start();
        PrivacyStore.init();
        setStatic(WhatsAppBG.class, "instance", new WhatsAppBG() {
            public String getMidletVersion() {
                return "2.0.0";
            }
        });
        AppState.init(1);
        MainController.getInstance().socket = ConnectionManager.getInstance();   // as initialize() sets it
    }

    @AfterClass
    public static void noRunningMidlet() throws Exception {
        setStatic(WhatsAppBG.class, "instance", null);
        setStatic(AppState.class, "instance", null);
        System.clearProperty("lanvedor.host");
    }

    private static void setStatic(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void write(String name, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(PhoneTestSetup.root, "e/" + name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** The bytes SupportScreen.sendRequest sends: e-mail length, e-mail, the text, the mode. */
    private static byte[] request(String email, String text, int mode) {
        byte[] e = AppUtils.encodeUtf8(email, false);
        byte[] t = AppUtils.encodeUtf8(text, false);
        byte[] blob = new byte[8 + e.length + t.length];
        AppUtils.writeInt(blob, e.length, 0);
        System.arraycopy(e, 0, blob, 4, e.length);
        System.arraycopy(t, 0, blob, 4 + e.length, t.length);
        AppUtils.writeInt(blob, mode, blob.length - 4);
        return blob;
    }

    /** Waits for the upload's end: SupportInfoSender takes a new request only then. */
    private static File[] waitForRequests(int count) throws Exception {
        File folder = new File(serverData, "support");
        for (int i = 0; i < 100; i++) {
            File[] kept = folder.listFiles();
            if (kept != null && kept.length >= count) {
                return kept;
            }
            Thread.sleep(100);
        }
        fail("the stand-in got no support request");
        return null;
    }

    private static File savedRequest() {
        return new File(PhoneTestSetup.root, "c/private/cs_fields");
    }

    private static void waitUntilSent() throws Exception {
        Field sending = SupportInfoSender.class.getDeclaredField("sending");
        sending.setAccessible(true);
        for (int i = 0; i < 100 && ((Boolean) sending.get(null)).booleanValue(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void aSupportRequestReachesTheServerWithTheLogs() throws Exception {
        write("FG-WhatsAppLog.txt", "foreground log line\n");
        write("BG-WhatsAppLog.txt", "background log line\n");

        MainController.getInstance().dispatchPacket(request("anna@example.org", "Messages stay with a clock", 3),
                (byte) 21);

        File request = waitForRequests(1)[0];
        String fields = new String(Files.readAllBytes(new File(request, "fields.txt").toPath()), "UTF-8");
        assertTrue(fields, fields.startsWith("email: anna@example.org\n"));
        assertTrue(fields, fields.indexOf("body: Messages stay with a clock\n\n--Support Info--") > 0);
        assertTrue(fields, fields.indexOf("Version: 2.0.0") > 0);
        assertEquals("background log line\n",
                new String(Files.readAllBytes(new File(request, "BG-WhatsAppLog.txt").toPath()), "UTF-8"));
        assertEquals("foreground log line\n",
                new String(Files.readAllBytes(new File(request, "FG-WhatsAppLog.txt").toPath()), "UTF-8"));
        waitUntilSent();
        assertFalse("a delivered request is not kept", savedRequest().exists());
    }

    @Test
    public void aRequestThatCouldNotGoIsKeptAndSentAgain() throws Exception {
        int delivered = new File(serverData, "support").exists() ? new File(serverData, "support").list().length : 0;
        System.setProperty("lanvedor.host", "127.0.0.2");   // no server there
        try {
            SupportInfoSender.sendSupportInfo("ben@example.org", "The code does not come", 2, true);
            waitUntilSent();
        } finally {
            System.setProperty("lanvedor.host", "127.0.0.1");
        }
        assertTrue("the request is kept for later", savedRequest().length() > 0);

        MainController controller = MainController.getInstance();   // the next login sends it (setReady)
        controller.sendQueue = SendQueue.getInstance();
        controller.chatDb = new MessagingService(null, null);
        controller.contactSyncer = new ContactSyncer(new SyncRelay(controller), null);   // idle
        controller.setReady(true);
        File[] kept = waitForRequests(delivered + 1);
        String fields = "";
        for (int i = 0; i < kept.length; i++) {
            fields += new String(Files.readAllBytes(new File(kept[i], "fields.txt").toPath()), "UTF-8");
        }
        assertTrue(fields, fields.indexOf("email: ben@example.org\nbody: The code does not come\n") >= 0);
        waitUntilSent();
        assertFalse(savedRequest().exists());
    }

    @Test
    public void anEndedIntervalOnTheHomeNetworkIsCountedInTheSupportInfosUsage() {
        MainController controller = MainController.getInstance();
        String network = controller.networkName;
        controller.networkName = AppConstants.homeLabel;
        UsageTracker usage = UsageTracker.getInstance();
        int active = usage.getActiveCount();
        usage.beginInterval();
        usage.endInterval();
        controller.networkName = network;
        assertEquals(active + 1, usage.getActiveCount());
    }

    @Test
    public void theDeviceValuesWaitInTheMetricsTransportForTheConnection() throws Exception {
        Field transport = MetricsManager.class.getDeclaredField("transport");
        transport.setAccessible(true);
        Field pending = Transport.class.getDeclaredField("pending");
        pending.setAccessible(true);
        assertFalse(((Vector) pending.get(transport.get(new MetricsManager()))).isEmpty());
    }
}
