package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lanvedor.client.test.WhatsAppBG;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalServiceConnection;
import com.nokia.mid.s40.io.LocalServices;

/**
 * A phone's start and its settings: the image and sound packs of "Getting ready", the image scaler's
 * answers to the picture requests, a removed profile picture on the contacts' phones, the network usage counts
 * and the security code of a contact.
 */
public class StartAndSettingsTest {

    private static final String APP_VERSION = "2.0.0"; // lanvedor.jad's MIDlet-Version
    private static final String ALICE = "4915100000001@" + AppConstants.serverHost;
    private static final String BOB = "4915100000002@" + AppConstants.serverHost;

    private static MainController controller;

    @BeforeClass
    public static void phone() throws Exception {
        PhoneTestSetup.install();
        TestDevice.install();
        PrivacyStore.init();
        CryptoUtil.setProvider(CryptoHelper.getInstance()); // as ChatSessionManager does at the start
        controller = MainController.getInstance();
        controller.chatDb = new MessagingService(null, null);
        controller.chatStore = new ChatStore(null, new ContactCache(new CdbIndex2()));
        controller.sessionHandler = new OutgoingQueue();
        CdbIndexFactory indexes = new CdbIndexFactory();
        controller.storedReceipts = new StoredReceiptStore(indexes, indexes.getConfig()); // as initialize makes it
        FileCache.ensureDirectories(); // the phone's folders, as the background's start makes them
        ChatSessionManager app = ChatSessionManager.getInstance();
        // numbers without a contact entry are shown as the number, as the chat screens have looked them up
        app.resolvePhoneName(ALICE, true);
        app.resolvePhoneName(BOB, true);
        Field instance = WhatsAppBG.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new WhatsAppBG() {
            public String getMidletVersion() {
                return APP_VERSION;
            }
        });
        AppState.init(1); // the background MIDlet runs
    }

    // --- Getting ready ---

    @Test
    public void theImageAndSoundPacksComeFromTheServerAndThePhoneStartsWithThem() throws Exception {
        StandInWeb.start();
        assertTrue(ResourceDownloader.downloadFileFor(ResourceDownloader.getImagesDownloader(), (byte) 2, APP_VERSION,
                false, 1));
        assertTrue(ResourceDownloader.downloadFileFor(ResourceDownloader.getAudioDownloader(), (byte) 4, APP_VERSION,
                false, 1));
        ResourceCache.getImageCache().resetAndLoad(1); // the foreground's start (ChatSessionManager.loadImageResources)
        ResourceCache.getAudioCache().resetAndLoad(1);
    }

    @Test
    public void gettingReadyEndsWhenTheBackgroundStoredThatThePacksAreThere() throws Exception {
        PrivacyStore.set(64, 0); // the packs are being fetched: "Getting ready" is shown
        assertTrue(LicenseStore.isMode0());
        // the background, in its own process, stores that all are there (ResourceDownloader.reportProgress)
        RecordStore settings = RecordStore.openRecordStore("settings", true);
        RecordEnumeration records = settings.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            byte[] record = settings.getRecord(id);
            if (record[3] == 64) { // key 64, an int: 1
                record[8] = 1;
                settings.setRecord(id, record, 0, record.length);
            }
        }
        settings.closeRecordStore();
        // ... then tells the foreground that the last pack is done (packet 100)
        CounterUpdateTask done = new CounterUpdateTask(ChatSessionManager.getInstance());
        done.data = new byte[] { 4, 100 };
        done.perform();
        assertTrue(LicenseStore.isMode1()); // the start goes on to the main screen (ContactListMidlet.startupScreenflow)
    }

    /**
     * The phone's image scaler works beside the program and answers a picture when it is done: a big one late, a
     * small one at once, possibly before the asking thread has gone on.
     */
    private static final class PhonesScaler implements LocalServices.Handler {
        public void received(final LocalServiceConnection client, byte[] message) {
            try {
                DataDecoder in = new DataDecoder("Conv-BEB", message, 0, message.length);
                in.getStart(14);
                String name = in.getString(13);
                final DataEncoder out = new DataEncoder("Conv-BEB");
                out.putStart(14, "event");
                out.put(13, "name", name);
                long delay = 0;
                if (name.equals("Scale")) {
                    out.put(2, "trans_id", in.getInteger(2));
                    in.getString(13);
                    String src = in.getString(10);
                    delay = src.endsWith("big.jpg") ? 1000 : 0;
                    out.put(13, "status", "ok");
                    out.put(10, "result", src + ".scaled");
                }
                out.putEnd(14, "event");
                final byte[] answer = out.getData();
                final long wait = delay;
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                        }
                        client.deliver(answer);
                    }
                }.start();
                Thread.sleep(100); // the asking thread goes on later
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test(timeout = 20000)
    public void aQuickAnswerOfTheImageScalerReachesItsRequest() throws Exception {
        LocalServices.register("nokia.image-scaler", new PhonesScaler());
        final CountDownLatch answered = new CountDownLatch(2);
        ResultCallback told = new ResultCallback() {
            public void onSuccess(String result) {
                answered.countDown();
            }

            public void onFailure(String error) {
            }
        };
        RequestQueue queue = new RequestQueue(); // as MediaDownloadManager's thumbnails and PhotoLoader
        queue.enqueueScaled("file:///c/photos/big.jpg", 640, 640, 80, "jpeg", told);
        Thread.sleep(500); // the big picture is being scaled
        queue.enqueueScaled("file:///c/photos/small.jpg", 96, 96, 80, "jpeg", told);
        assertTrue("answers lost: " + answered.getCount(), answered.await(5, TimeUnit.SECONDS));
    }

    @Test(timeout = 20000)
    public void aPictureAskedForAfterTheImageScalerFailedToStartIsAnswered() throws Exception {
        LocalServices.register("nokia.image-scaler", new LocalServices.Handler() {
            public void received(LocalServiceConnection client, byte[] message) {
                LocalServices.register("nokia.image-scaler", new PhonesScaler()); // it runs at the next request
                throw new IllegalStateException("image scaler not running");
            }
        });
        final CountDownLatch answered = new CountDownLatch(1);
        ResultCallback told = new ResultCallback() {
            public void onSuccess(String result) {
                answered.countDown();
            }

            public void onFailure(String error) {
            }
        };
        RequestQueue queue = new RequestQueue();
        queue.enqueueScaled("file:///c/photos/small.jpg", 96, 96, 80, "jpeg", told); // fails: no scaler
        queue.enqueueScaled("file:///c/photos/small.jpg", 96, 96, 80, "jpeg", told);
        assertTrue("the request after the failed start is never sent", answered.await(5, TimeUnit.SECONDS));
    }

    // --- profile pictures, network usage ---

    @Test
    public void aRemovedPictureGoesFromTheContactsPhone() throws Exception {
        String stored = controller.chatDb.profPicPath(ALICE);
        controller.onPictureInfo(ALICE, "1796968528", "the picture".getBytes("UTF-8"), AppConstants.previewLabel);
        controller.chatDb.flush();
        assertEquals(11, AppUtils.getFileSize(stored));
        // the removal told (onPictureSet) has the picture asked again, and there is none (PictureHandler.onError, 404)
        controller.onPictureInfo(ALICE, null, null, AppConstants.previewLabel);
        controller.chatDb.flush();
        assertTrue(AppUtils.getFileSize(stored) <= 0);
    }

    @Test
    public void theNetworkUsageCountsTheMessagesSentAndReceived() throws Exception {
        UsageStats usage = ConnectionManager.getInstance().settings;
        long sent = usage.okSends;
        long received = usage.okLoads;
        Message in = new Message(new MessageKey(ALICE, false, "usage-in"));
        in.setText("hi");
        controller.onMessage(in); // from the chat connection (StanzaProcessor)
        controller.preKeyQueue = new MessageQueue();
        controller.keyStore = KeyManager.getInstance();
        controller.keyStore.preKeyTask = new MessageEncryptTask(in, null); // busy: the own one waits to be encrypted
        try {
            controller.dispatchPacket(MessageCodec.messageToBytes(new Message(ALICE, "hello", null)), (byte) 11);
        } finally {
            controller.keyStore.preKeyTask = null;
        }
        // as packet 30 hands them to the network usage screen (StatsForm)
        UsageStats shown = UsageStats.fromBytes(usage.toByteArray());
        assertEquals(sent + 1, shown.okSends);
        assertEquals(received + 1, shown.okLoads);
    }

    // --- the security code ---

    /** The code on the security code screen a contact's info or chat opens, once the background gave both keys (123). */
    private static String securityCode(String own, byte[] ownKey, String contact, byte[] contactKey) throws Exception {
        ChatSessionManager.getInstance().ownJid = own;
        SecurityCodeScreen screen = new SecurityCodeScreen(contact, null);
        screen.onFingerprintResult(EntryReader.blobFromBytes(EntryReader.blobToBytes(contact, contactKey)));
        screen.onFingerprintResult(EntryReader.blobFromBytes(EntryReader.blobToBytes(own, ownKey)));
        Field label = SecurityCodeScreen.class.getDeclaredField("fingerprintLabel");
        label.setAccessible(true);
        return ((LinkTextItem) label.get(screen)).getText();
    }

    @Test
    public void aContactsSecurityCodeReadsTheSameOnBothPhones() throws Exception {
        byte[] aliceKey = new byte[32];
        byte[] bobKey = new byte[32];
        for (int i = 0; i < 32; i++) {
            aliceKey[i] = (byte) i;
            bobKey[i] = (byte) (100 + i);
        }
        String onAlicesPhone = securityCode(ALICE, aliceKey, BOB, bobKey);
        assertEquals(onAlicesPhone, securityCode(BOB, bobKey, ALICE, aliceKey));
        assertTrue(onAlicesPhone, onAlicesPhone.matches("(\\d{5} \\d{5} \\d{5} \\d{5}\n){3}")); // 60 digits in blocks of five
    }
}
