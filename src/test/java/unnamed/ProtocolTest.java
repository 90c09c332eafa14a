package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chat protocol: the login through the program's own connection classes against the server
 * stand-in (stubs/server), the binary stanza codec, the login again after a dropped socket, a
 * message between two accounts, online and offline, with its ack and receipts, a group of
 * three accounts, and a contact sync with the privacy settings and the blocklist it bears on; the
 * background's contact sync of the phone book and its blocklist from the foreground; a message the
 * background delivers and marks read for the foreground, and one the foreground writes, sent encrypted,
 * also when it is sent again at the login after a restart.
 */
public class ProtocolTest {

    /** The server's address: a loopback address of its own, so that its chat port may be the fixed 5222. */
    private static String host;
    private static int httpPort;
    private static int chatPort;
    private static int smsPort;

    @BeforeClass
    public static void startServer() throws Exception {
        PhoneTestSetup.install();
        PrivacyStore.init();
        int[] ports = freePorts(4);
        host = "127.0.0." + (2 + new Random().nextInt(250));
        System.setProperty("lanvedor.host", host); // HostLookup: every server of the program is there
        httpPort = ports[0];
        chatPort = 5222; // the port ChatConnectionRunner tries after 443
        smsPort = ports[2];
        File data = Files.createTempDirectory("server-data").toFile();
        server.StandInServer.main(new String[] { "--https-port", "" + ports[3], "--chat-port", "" + chatPort,
                "--http-port", "" + httpPort, "--sms-port", "" + smsPort, "--data", data.getPath(),
                "--bind", host });
    }

    @AfterClass
    public static void noServerHost() {
        System.clearProperty("lanvedor.host");
    }

    private static int[] freePorts(int n) throws IOException {
        ServerSocket[] sockets = new ServerSocket[n];
        int[] ports = new int[n];
        for (int i = 0; i < n; i++) {
            sockets[i] = new ServerSocket(0);
            ports[i] = sockets[i].getLocalPort();
        }
        for (int i = 0; i < n; i++) {
            sockets[i].close();
        }
        return ports;
    }

    // --- registration as RegistrationScreen does it: exist, code (by SMS), register ---

    private static final RequestListener NO_LISTENER = new RequestListener() {
        public void onRequestDone(ServerRequest req) {
        }

        public void onRequestError(ServerRequest req, String reason, Throwable exception) {
        }

        public String getReason2() {
            return null;
        }
    };

    /** Sends the request ServerRequest builds (params, token, id) to the test server's HTTP port. */
    private static MessageParser send(ServerRequest request) throws Exception {
        assertTrue(request.writeParams());
        Method prepare = ServerRequest.class.getDeclaredMethod("prepareCredentials");
        prepare.setAccessible(true);
        assertTrue(((Boolean) prepare.invoke(request)).booleanValue());
        Field body = ServerRequest.class.getDeclaredField("requestBody");
        body.setAccessible(true);
        // HttpRequest's GET (its User-Agent needs the running MIDlet), to the test's port
        Socket http = new Socket(host, httpPort);
        try {
            http.getOutputStream().write(("GET /v2/" + request.tag + "?" + body.get(request)
                    + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("ISO-8859-1"));
            http.getOutputStream().flush();
            InputStream in = http.getInputStream();
            assertTrue(AppUtils.readLine(in).startsWith("HTTP/1.1 200"));
            while (AppUtils.readLine(in).length() > 0) {
                // the head
            }
            return new MessageParser(in);
        } finally {
            http.close();
        }
    }

    /** Registers the number and stores the account as RegistrationScreen.saveRegistration does. */
    private static String register(int cc, String number) throws Exception {
        Socket sms = new Socket(host, smsPort);
        try {
            sms.getOutputStream().write(("listen\t16500\t+" + cc + number + "\n").getBytes("UTF-8"));
            sms.getOutputStream().flush();
            assertEquals("fail", send(ServerRequest.createExistRequest(cc, number, NO_LISTENER)).getValue("status"));
            assertEquals("sent", send(ServerRequest.createCodeRequest(cc, number, "sms", NO_LISTENER))
                    .getValue("status"));
            sms.setSoTimeout(5000);
            String line = new BufferedReader(new InputStreamReader(sms.getInputStream(), "UTF-8")).readLine();
            String code = line.substring(line.lastIndexOf(' ') + 1);
            MessageParser ok = send(ServerRequest.createRegisterRequest(cc, number, code, NO_LISTENER));
            assertEquals("ok", ok.getValue("status"));
            PrivacyStore.setAll(new SettingEntry[] {
                    new SettingEntry(5, ok.getValue("login")),
                    new SettingEntry(34, ok.getValue("pw")),
                    new SettingEntry(45, new Integer(cc)),
                    new SettingEntry(46, number) });
            return ok.getValue("login");
        } finally {
            sms.close();
        }
    }

    // --- the login as ChatConnectionRunner sets it up ---

    private static final class Login {
        final Socket socket;
        final BinaryConnection connection;
        final StanzaProcessor protocol;
        /** The frame handlers made: one for the token sent with the auth, one for each challenge. */
        int handshakes;

        Login(byte[] key, byte[] sessionToken) throws Exception {
            this(key, sessionToken, null);
        }

        Login(byte[] key, byte[] sessionToken, EventListener events) throws Exception {
            socket = new Socket(host, chatPort);
            socket.setSoTimeout(5000);
            WbxmlReader reader = new WbxmlReader(socket.getInputStream(), Log.INBOUND, Log.OUTBOUND);
            WbxmlWriter writer = new WbxmlWriter(socket.getOutputStream(), Log.INBOUND, Log.OUTBOUND, 4096,
                    new WriteFlusher((byte) 0));
            connection = new BinaryConnection(reader, writer, new Md5Digest(), sessionToken);
            protocol = new StanzaProcessor(connection, AppConstants.serverHost, "S40-test-5222",
                    LicenseStore.getAccountId(), "s40 user", key, events,
                    events instanceof GroupListener ? (GroupListener) events : null, null,
                    events instanceof RetryHandler2 ? (RetryHandler2) events : null,
                    new EventSink() {
                        private final ChatConnectionRunner runner = new ChatConnectionRunner(null, null);

                        public ConnectionHandler createHandshake(byte[] input, byte[] output) {
                            handshakes++;
                            return runner.createHandshake(input, output);
                        }
                    }, null, null, null);
            protocol.disableUrgentSend(false);
            protocol.disableSendAcks(false);
            connection.setContext(protocol);
            String[] deviceParts = DeviceInfo2.deviceParts();
            connection.setPhone(DeviceInfo2.getMcc(0));
            connection.setDeviceId(DeviceInfo2.getMnc(0));
            connection.setOsVersion(deviceParts[0]);
            connection.setAppVersion(AppConstants.nokiaLabel);
            connection.setModel(deviceParts[1]);
            connection.setPlatform("");
        }
    }

    /** The password as the connection runner reads it from the settings. */
    private static byte[] savedKey() throws Exception {
        Method load = ChatConnectionRunner.class.getDeclaredMethod("loadSavedKey");
        load.setAccessible(true);
        return (byte[]) load.invoke(null);
    }

    @Test
    public void aRegisteredAccountLogsInAndAWrongPasswordIsRefused() throws Exception {
        String login = register(49, "15" + (10000000 + new Random().nextInt(89999999)));
        byte[] key = savedKey();
        assertEquals(20, key.length);

        Login ok = new Login(key, null);
        try {
            ok.protocol.enablePresence(true);
            assertEquals("ib", ok.connection.encoder.receive().tag); // nothing kept for it: <offline count="0"/>
            assertEquals(1, ok.handshakes); // the challenge's
            assertNotNull(ok.connection.sessionToken);
            assertEquals(Integer.valueOf(1), ok.protocol.protocolVersion);
            assertTrue(ok.protocol.expiryTime > System.currentTimeMillis() / 1000L);
            // the session's frames are MAC'd both ways: a ping is answered and its answer checks out
            ok.connection.decoder.write(new StanzaNode("iq", new StanzaAttribute[] {
                    new StanzaAttribute("id", "p1"), new StanzaAttribute("type", "get"),
                    new StanzaAttribute("xmlns", "w:p") }, new StanzaNode("ping", null)));
            StanzaNode answer = ok.connection.encoder.receive();
            assertEquals("iq", answer.tag);
            assertEquals("result", answer.getAttr("type", null));
            assertEquals("p1", answer.getAttr("id", null));
        } finally {
            ok.socket.close();
        }

        byte[] wrong = (byte[]) key.clone();
        wrong[0] ^= 1;
        Login refused = new Login(wrong, null);
        try {
            refused.protocol.enablePresence(true);
            fail("a wrong password logged in as " + login);
        } catch (SessionException e) {
            assertEquals(0, e.id); // not-authorized: the runner asks for a new registration
        } finally {
            refused.socket.close();
        }
    }

    /**
     * The account screens' job as the background runs it: the number typed is checked against the
     * account (NumberCheckRequest, iq normalize), then the account is deleted (LocaleRequest, iq
     * remove) and can no longer log in.
     */
    @Test
    public void theCheckedNumberIsTheAccountsAndTheDeletedAccountCannotLogIn() throws Exception {
        String number = "15" + (10000000 + new Random().nextInt(89999999));
        String login = register(49, number);
        byte[] key = savedKey();
        Login session = new Login(key, null);
        try {
            session.protocol.enablePresence(true);
            assertEquals("ib", session.connection.encoder.receive().tag);
            final String[] normalized = new String[1];
            session.protocol.getNormalizedJid("49", number, new GroupListener2() {
                public void onSuccess(String result) {
                    normalized[0] = result;
                }
            }, null);
            assertTrue(session.protocol.readAndDispatch());
            assertEquals(login, normalized[0]);

            new LocaleRequest(null).execute(session.protocol);
            StanzaNode removed = session.connection.encoder.receive();
            assertEquals("result", removed.getAttr("type", null));
            assertEquals("remove", removed.getChild(0).tag);
        } finally {
            session.socket.close();
        }
        Login refused = new Login(key, null);
        try {
            refused.protocol.enablePresence(true);
            fail("a deleted account logged in as " + login);
        } catch (SessionException e) {
            assertEquals(0, e.id);
        } finally {
            refused.socket.close();
        }
    }

    @Test
    public void afterADroppedSocketTheNextLoginUsesTheSessionToken() throws Exception {
        String login = register(44, "77" + (1000000 + new Random().nextInt(8999999)));
        long start = System.currentTimeMillis();
        Login first = new Login(savedKey(), null);
        first.protocol.enablePresence(true);
        assertEquals("ib", first.connection.encoder.receive().tag);
        byte[] token = first.connection.sessionToken;

        // the server drops the connection (as after a new password): the reader loop ends
        Field chat = server.StandInServer.class.getDeclaredField("chat");
        chat.setAccessible(true);
        ((server.ChatService) chat.get(null)).endSessions(login);
        boolean ended;
        try {
            ended = !first.protocol.readAndDispatch();
        } catch (Exception e) { // the reader's IOException, passed on unchecked
            ended = e instanceof IOException;
        }
        assertTrue(ended);
        first.socket.close();

        // connecting again, the runner hands the token on: the login needs no challenge
        Login again = new Login(savedKey(), token);
        try {
            again.protocol.enablePresence(true);
            assertEquals(1, again.handshakes);
            assertNotNull(again.connection.sessionToken);
            assertFalse(java.util.Arrays.equals(token, again.connection.sessionToken));
        } finally {
            again.socket.close();
        }
        assertTrue(System.currentTimeMillis() - start < 10000L);
    }

    // --- messages between two accounts, as StanzaProcessor sends and dispatches them ---

    /** The EventListener and GroupListener calls of one connection, read from its socket as they are awaited. */
    private static final class Events implements InvocationHandler {
        private final List calls = new ArrayList(); // Object[] { method name, args }
        final EventListener listener = (EventListener) Proxy.newProxyInstance(
                EventListener.class.getClassLoader(),
                new Class[] { EventListener.class, GroupListener.class, RetryHandler2.class }, this);

        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0])
                        : method.getName().equals("hashCode") ? (Object) Integer.valueOf(0) : "Events";
            }
            calls.add(new Object[] { method.getName(), args });
            return null;
        }

        /** Dispatches stanzas until the listener is called by that name: @return the call's arguments */
        Object[] await(Login login, String name) {
            while (true) {
                for (int i = 0; i < calls.size(); i++) {
                    Object[] call = (Object[]) calls.get(i);
                    if (call[0].equals(name)) {
                        calls.remove(i);
                        return (Object[]) call[1];
                    }
                }
                assertTrue("the connection ended waiting for " + name, login.protocol.readAndDispatch());
            }
        }
    }

    private static Login logIn(Events events) throws Exception {
        Login login = new Login(savedKey(), null, events.listener);
        login.protocol.enablePresence(true);
        return login;
    }

    @Test
    public void aMessageReachesItsRecipientOnlineOrAtItsNextLoginAndItsReceiptsComeBack() throws Exception {
        String a = register(31, "61" + (1000000 + new Random().nextInt(8999999)));
        Events eventsA = new Events();
        Login sender = logIn(eventsA);
        eventsA.await(sender, "onOfflineCount");
        String b = register(31, "62" + (1000000 + new Random().nextInt(8999999)));
        String jidA = a + "@" + AppConstants.serverHost;
        String jidB = b + "@" + AppConstants.serverHost;
        sender.protocol.subscribePresence(jidB);
        Object[] lastSeen = eventsA.await(sender, "onLastSeen");
        assertEquals(jidB, lastSeen[0]);
        assertEquals(Long.valueOf(0L), lastSeen[1]); // never seen
        Events eventsB = new Events();
        Login recipient = logIn(eventsB);
        assertEquals(Integer.valueOf(0), eventsB.await(recipient, "onOfflineCount")[0]);
        assertEquals(jidB, eventsA.await(sender, "onAvailable")[0]);

        // online: the server acks the message to the sender and hands it on at once
        byte[] data = "ciphertext one".getBytes("UTF-8");
        sender.protocol.sendMessage(new MessageKey(jidB, true, "m-1"), 0, 0, null, null, null, null, null, null,
                new CipherMessage(2, 1, data), null, null, null);
        assertEquals(new MessageKey(jidB, true, "m-1"), eventsA.await(sender, "onMessageReceived")[0]);
        Message got = (Message) eventsB.await(recipient, "onMessage")[0];
        assertEquals(new MessageKey(jidA, false, "m-1"), got.key);
        assertArrayEquals(data, got.cipher.data);
        assertEquals("s40 user", got.notifyName); // the sender's push name, from its presence
        assertFalse(got.offline);
        recipient.protocol.sendReceiptForMessage(got, null, true);
        DeliveryOptions delivered = (DeliveryOptions) eventsA.await(sender, "onDelivered")[0];
        assertEquals(jidB, delivered.from);
        assertEquals("m-1", delivered.id);
        sender.protocol.sendAck(delivered, true);

        // offline: the recipient goes (its subscriber sees it), the message is kept and comes at its next login
        recipient.socket.close();
        lastSeen = eventsA.await(sender, "onLastSeen");
        assertEquals(jidB, lastSeen[0]);
        assertTrue(Math.abs(((Long) lastSeen[1]).longValue() - System.currentTimeMillis()) < 5000L);
        sender.protocol.sendMessage(new MessageKey(jidB, true, "m-2"), 0, 0, null, null, null, null, null, null,
                new CipherMessage(2, 0, data), null, null, null);
        assertEquals(new MessageKey(jidB, true, "m-2"), eventsA.await(sender, "onMessageReceived")[0]);

        Events eventsB2 = new Events();
        Login again = logIn(eventsB2);
        try {
            got = (Message) eventsB2.await(again, "onMessage")[0];
            assertEquals(new MessageKey(jidA, false, "m-2"), got.key);
            assertTrue(got.offline);
            assertEquals(Integer.valueOf(1), eventsB2.await(again, "onOfflineCount")[0]); // m-1 was answered
            again.protocol.sendReceiptForMessage(got, null, true);
            again.protocol.sendReadReceipt(got.key, null, null);
            assertEquals("m-2", ((DeliveryOptions) eventsA.await(sender, "onDelivered")[0]).id);
            DeliveryOptions read = (DeliveryOptions) eventsA.await(sender, "onRead")[0];
            assertEquals(jidB, read.from);
            assertEquals("m-2", read.id);
            // the server's ack of the read receipt tells the reader it went out
            assertEquals(got.key, eventsB2.await(again, "onMessageRead")[0]);
        } finally {
            again.socket.close();
            sender.socket.close();
        }
    }

    @Test
    public void theBackgroundsChatRunnerLogsInAgainAfterADropAndStopsAtARefusedLogin() throws Exception {
        String login = register(48, "60" + (1000000 + new Random().nextInt(8999999)));
        PrivacyStore.set(4, -1); // registered, as RegistrationScreen.saveRegistration leaves it
        Field midlet = com.lanvedor.client.test.WhatsAppBG.class.getDeclaredField("instance");
        midlet.setAccessible(true);
        Object running = midlet.get(null);
        midlet.set(null, new com.lanvedor.client.test.WhatsAppBG() {
            public String getMidletVersion() {
                return "2.13.5";
            }
        });
        TestDevice.install(); // the notifications installer the background starts makes lcdui commands
        MainController controller = MainController.getInstance();
        ConnectionManager state = ConnectionManager.getInstance();
        Field chatField = server.StandInServer.class.getDeclaredField("chat");
        chatField.setAccessible(true);
        server.ChatService chat = (server.ChatService) chatField.get(null);
        try {
            // the background's start: its runner finds nothing on 443, then logs in on 5222
            controller.initialize();
            for (int i = 0; i < 500 && (state.retryCount & 0x0F) == 0; i++) {
                Thread.sleep(20L);
            }
            controller.chatRunner.wakeUp(); // as the reconnect it scheduled does, without the 5 s wait
            server.ChatSession first = loggedIn(chat, login, null);

            // the server's end of the socket goes: the runner connects and logs in again by itself
            Method close = server.ChatSession.class.getDeclaredMethod("close");
            close.setAccessible(true);
            close.invoke(first);
            server.ChatSession again = loggedIn(chat, login, first);
            assertTrue(controller.isConnected());

            // the password is no longer the account's: the login is refused (state 4) and not tried again
            Field storeField = server.ChatService.class.getDeclaredField("store");
            storeField.setAccessible(true);
            server.Store store = (server.Store) storeField.get(chat);
            java.util.Properties account = store.account(login);
            account.setProperty("pw", "AAAAAAAAAAAAAAAAAAAAAAAAAAA=");
            store.saveAccount(login, account);
            close.invoke(again);
            long deadline = System.currentTimeMillis() + 10000L;
            while (state.state != 4 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50L);
            }
            assertEquals(4, state.state);
            long refusedAt = state.stateChangedAt;
            Thread.sleep(1000L);
            assertEquals(refusedAt, state.stateChangedAt);
            assertNull(chat.session(login));
        } finally {
            // no network: after the next drop the runner waits (for a network) instead of connecting
            controller.networkName = AppConstants.noneLabel;
            server.ChatSession last = chat.session(login);
            if (last != null) {
                Method close = server.ChatSession.class.getDeclaredMethod("close");
                close.setAccessible(true);
                close.invoke(last);
            }
            midlet.set(null, running);
        }
    }

    /** Waits until the runner is logged in and the server has a session of the login other than old. */
    private static server.ChatSession loggedIn(server.ChatService chat, String login, server.ChatSession old)
            throws InterruptedException {
        ConnectionManager state = ConnectionManager.getInstance();
        long deadline = System.currentTimeMillis() + 10000L;
        server.ChatSession session = chat.session(login);
        while ((session == null || session == old || state.state != 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
            session = chat.session(login);
        }
        assertEquals(0, state.state);
        assertNotNull(session);
        assertNotSame(old, session);
        return session;
    }

    // --- a photo, as EncryptMediaFileTask, StanzaProcessor and FileMediaSource send it and MediaDownloadTask2 and
    // ImageDecryptor fetch it back from the media server ---

    @Test
    public void aPhotoGoesUpEncryptedAndComesDownDecrypted() throws Exception {
        String a = register(33, "61" + (1000000 + new Random().nextInt(8999999)));
        Events events = new Events();
        Login sender = logIn(events);
        events.await(sender, "onOfflineCount");
        File photos = new File(PhoneTestSetup.root, "c/photos");
        photos.mkdirs();
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(320, 240,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        picture.getGraphics().fillOval(40, 30, 200, 150);
        javax.imageio.ImageIO.write(picture, "jpg", new File(photos, "beach.jpg"));
        byte[] photo = Files.readAllBytes(new File(photos, "beach.jpg").toPath());
        CryptoUtil.setProvider(CryptoHelper.getInstance()); // as ChatSessionManager does at the start
        // HttpRequest names the running MIDlet's version
        Field midlet = com.lanvedor.client.test.ContactListMidlet.class.getDeclaredField("instance");
        midlet.setAccessible(true);
        midlet.set(null, new com.lanvedor.client.test.ContactListMidlet());
        try {
            // the sender: the file encrypted with a new media key
            Message sent = new Message("4917012345@" + AppConstants.serverHost, (byte[]) null, null);
            sent.mediaType = 1;
            sent.mimeType = "image/jpeg";
            MediaInfo picked = new MediaInfo();
            picked.localPath = "file:///c/photos/beach.jpg";
            sent.mediaInfo = picked;
            EncryptedMediaMessage media = new EncryptedMediaMessage(sent, null, true, null, null);
            assertTrue(new EncryptMediaFileTask(media).runTask());
            assertEquals(photo.length, sent.decryptedLength);

            // an upload URL from the chat server, then the file to it
            final String[] url = new String[1];
            sender.protocol.requestEncryptedMediaUpload("image", EncryptedMediaMessage.generateRandomBytes(),
                    new MediaUploadListener() {
                        public void onFailure(String uploadUrl, String ip, int quota) {
                            url[0] = uploadUrl;
                        }

                        public void onMediaInfo(MediaInfo2 info) {
                        }

                        public void onMediaProgress(int code) {
                            fail("no upload URL: " + code);
                        }
                    });
            while (url[0] == null) {
                assertTrue(sender.protocol.readAndDispatch());
            }
            final Object[] result = new Object[2];
            // the media host is this test's server (as -Dlanvedor.host has MediaDownloadManager.rewriteHost point it)
            String here = "http://127.0.0.1:" + httpPort;
            assertTrue(url[0].startsWith("https://mmg.whatsapp.net/"));
            MediaTransfer upload = new MediaTransfer(here + url[0].substring(24) + "?f=j", "file", "beach.jpg", "image",
                    new String[] { media.encryptedPath }, new Vector(), new Vector()) {
                public void parseResponse(InputStream in, int status) {
                    assertEquals(200, status);
                    try {
                        result[0] = new MessageParser(in);
                    } catch (IOException e) {
                        throw new IllegalStateException(e.toString());
                    }
                }

                public void finish(boolean success, String error, Throwable cause) {
                    result[1] = success ? null : String.valueOf(cause);
                }
            };
            upload.run();
            assertNull(result[1]);
            String mediaUrl = ((MessageParser) result[0]).getString(AppConstants.urlKey);
            assertTrue(mediaUrl.startsWith("https://mmg.whatsapp.net/"));

            // the receiver: the message as IncomingMessageCallback.handleImage makes it of the image's url,
            // key, size and hash; the file fetched and decrypted
            Message got = new Message(new MessageKey(AppConstants.serverHost, false, sent.key.id));
            got.mediaType = 1;
            got.mimeType = "image/jpeg";
            got.mediaUrl = here + mediaUrl.substring(24);
            got.mediaKey = new String(Base64Codec.encode(MediaTaskRunner.getMediaKey(sent.key.id)));
            got.mediaSize = photo.length;
            got.hash = new String(Base64Codec.encode(java.security.MessageDigest.getInstance("SHA-256").digest(photo)));
            MediaInfo info = new MediaInfo(got);
            info.setExpiresAt(System.currentTimeMillis() + 86400000L, false); // known to be kept a day longer
            got.mediaInfo = info;
            final ChatId[] stored = new ChatId[1];
            ChatDatabase messages = (ChatDatabase) Proxy.newProxyInstance(ChatDatabase.class.getClassLoader(),
                    new Class[] { ChatDatabase.class }, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getName().equals("writeData")) {
                                stored[0] = (ChatId) args[0];
                            }
                            return method.getReturnType() == boolean.class ? (Object) Boolean.TRUE : null;
                        }
                    });
            new MediaDownloadTask2(new MediaDownloadManager(null, messages), got, false, true).execute();
            assertNotNull("not downloaded and decrypted", stored[0]);
            assertTrue(stored[0].chatName.endsWith(".jpg"));
            assertArrayEquals(photo, Files.readAllBytes(new File(PhoneTestSetup.root,
                    stored[0].chatName.substring("file:///".length())).toPath()));
        } finally {
            midlet.set(null, null);
            sender.socket.close();
        }
    }

    // --- a group, as StanzaProcessor's group requests make it and its handlers read the answers ---

    @Test
    public void aGroupMessageReachesEveryMemberOnlyAnAdminRemovesAMemberAndALeaverIsGone() throws Exception {
        String a = register(39, "31" + (1000000 + new Random().nextInt(8999999)));
        Events eventsA = new Events();
        Login creator = logIn(eventsA);
        String b = register(39, "32" + (1000000 + new Random().nextInt(8999999)));
        Events eventsB = new Events();
        Login member = logIn(eventsB);
        String c = register(39, "33" + (1000000 + new Random().nextInt(8999999)));
        Events eventsC = new Events();
        Login other = logIn(eventsC);
        String jidA = a + "@" + AppConstants.serverHost;
        String jidB = b + "@" + AppConstants.serverHost;
        String jidC = c + "@" + AppConstants.serverHost;
        try {
            Vector users = new Vector();
            users.addElement(jidB);
            users.addElement(jidC);
            final String[] created = new String[1];
            creator.protocol.createGroup("Trip", null, null, users, new GroupListener2() {
                public void onSuccess(String jid) {
                    created[0] = jid;
                }
            }, null, null);
            Object[] result = eventsA.await(creator, "onGroupCreated"); // GroupCreateHandler's (jid, creator)
            String group = (String) result[0];
            assertEquals(group, created[0]);
            assertTrue(group, group.startsWith(a + "-") && group.endsWith("@g.us"));
            assertEquals(jidA, result[1]);
            // the others are told as handleGroupNotification reads it: creator, subject, members with the admin
            Object[] toldB = eventsB.await(member, "onGroupCreated");
            assertEquals(group, toldB[1]);
            assertEquals(jidA, toldB[2]);
            assertEquals("Trip", toldB[4]);
            Hashtable participants = (Hashtable) toldB[6];
            assertEquals(3, participants.size());
            assertEquals("admin", participants.get(jidA));
            assertEquals("", participants.get(jidB));
            assertEquals(group, eventsC.await(other, "onGroupCreated")[1]);

            // a sender-key message names no members: the server hands it to each one
            byte[] data = "group ciphertext".getBytes("UTF-8");
            creator.protocol.sendMessage(new MessageKey(group, true, "g-1"), 0, 0, null, null, null, null, null,
                    null, new CipherMessage(2, 2, data), null, null, null);
            assertEquals(new MessageKey(group, true, "g-1"), eventsA.await(creator, "onMessageReceived")[0]);
            Message[] got = { (Message) eventsB.await(member, "onMessage")[0],
                    (Message) eventsC.await(other, "onMessage")[0] };
            for (int i = 0; i < got.length; i++) {
                assertEquals(new MessageKey(group, false, "g-1"), got[i].key);
                assertEquals(jidA, got[i].participant);
                assertArrayEquals(data, got[i].senderKeyCipher.data);
            }

            // a member that is no admin cannot remove another: the server refuses and keeps the member
            final int[] error = new int[1];
            Vector removed = new Vector();
            removed.addElement(jidC);
            member.protocol.removeGroupParticipants(group, removed, null, new ErrorCallback() {
                public void onError(int code) {
                    error[0] = code;
                }
            }, null);
            member.protocol.getGroupInfo(group, null);
            Object[] info = eventsB.await(member, "onGroupInfo");
            assertEquals(401, error[0]);
            assertEquals(group, info[0]);
            assertEquals("Trip", info[3]);
            assertTrue(((Hashtable) info[5]).containsKey(jidC));

            // leaving: the group is gone from the leaver's groups and from the others' participants
            Vector leaving = new Vector();
            leaving.addElement(group);
            other.protocol.leaveGroups(leaving, null, null, null);
            eventsC.await(other, "onGroupLeft");
            other.protocol.getGroups();
            assertFalse(((Vector) eventsC.await(other, "onGroupsList")[0]).contains(group));
            assertEquals(jidC, ((Vector) eventsB.await(member, "onRemoved")[1]).elementAt(0));
            member.protocol.getGroupInfo(group, null);
            assertFalse(((Hashtable) eventsB.await(member, "onGroupInfo")[5]).containsKey(jidC));
        } finally {
            creator.socket.close();
            member.socket.close();
            other.socket.close();
        }
    }

    // --- the privacy settings as the settings screens hand them to the background (packets 96, 97) ---

    @Test
    public void privacyChosenOnThePhoneIsSavedOnTheServerAndOnlyWhatItTookIsKept() throws Exception {
        register(43, "81" + (1000000 + new Random().nextInt(8999999)));
        Events events = new Events();
        Login login = logIn(events);
        MainController background = MainController.getInstance();
        background.stanzaProcessor = login.protocol;
        background.setOnline(true);
        try {
            // PrivacySettingsForm.saveSettings stores the choices, then the foreground sends packet 96
            PrivacyStore.setString(60, "none");
            PrivacyStore.setString(61, "contacts");
            PrivacyStore.setString(62, "friends"); // not a value the server knows
            background.dispatchPacket(new byte[0], (byte) 96);
            Hashtable saved = (Hashtable) events.await(login, "onPrivacySaved")[0];
            assertEquals("400", saved.get("status"));
            background.onPrivacySaved(saved);
            // what the form shows next: the server's values (57-59), the refused one left as it was
            assertEquals("none", PrivacyStore.getString(57));
            assertEquals("contacts", PrivacyStore.getString(58));
            assertNull(PrivacyStore.getString(59));

            // PrivacySettingsQueryTask's packet 97 reads them back from the server
            PrivacyStore.remove(57);
            background.dispatchPacket(new byte[0], (byte) 97);
            background.onPrivacyLoaded((Hashtable) events.await(login, "onPrivacyLoaded")[0]);
            assertEquals("none", PrivacyStore.getString(57));
            assertEquals("all", PrivacyStore.getString(59));
        } finally {
            background.stanzaProcessor = null;
            background.setOnline(false);
            login.socket.close();
        }
    }

    @Test
    public void aPictureSetIsToldToTheContactsWhoFetchItAndRemovedAgain() throws Exception {
        String suffix = "" + (100000 + new Random().nextInt(899999));
        String owner = register(41, "76" + suffix + "1");
        Events eventsO = new Events();
        Login o = logIn(eventsO);
        String contact = register(41, "77" + suffix + "2");
        Events eventsC = new Events();
        Login c = logIn(eventsC);
        String jidO = owner + "@" + AppConstants.serverHost;
        try {
            Vector numbers = new Vector();
            numbers.addElement("+41 77 " + suffix + "2");
            o.protocol.sendSync("sync-p", 0, true, 0, numbers, null, false);
            eventsO.await(o, "onParticipantsUpdated");
            // FileSaveRequest's iq: the picture and its preview
            byte[] image = "the picture".getBytes("UTF-8");
            byte[] preview = "its preview".getBytes("UTF-8");
            o.protocol.setPicture(jidO, new ByteArrayInputStream(image), image.length,
                    new ByteArrayInputStream(preview), preview.length, null, null, null);
            Object[] told = eventsC.await(c, "onPictureSet");
            assertEquals(jidO, told[1]);
            c.protocol.getPicture(jidO, null, AppConstants.previewLabel); // as the background then asks
            Object[] info = eventsC.await(c, "onPictureInfo");
            assertNotNull(told[3]);
            assertEquals(told[3], info[1]);
            assertArrayEquals(preview, (byte[]) info[2]);

            o.protocol.setPicture(jidO, null, 0, null, 0, null, null, null); // Remove photo
            told = eventsC.await(c, "onPictureSet");
            assertNull(told[3]);
            c.protocol.getPicture(jidO, null, AppConstants.previewLabel);
            assertNull(eventsC.await(c, "onPictureInfo")[2]);
        } finally {
            o.socket.close();
            c.socket.close();
        }
    }

    @Test
    public void aStatusSetIsToldToTheContactsWhoMaySeeIt() throws Exception {
        String contact = "79" + (1000000 + new Random().nextInt(8999999));
        String owner = register(41, "78" + contact.substring(2));
        Events eventsO = new Events();
        Login o = logIn(eventsO);
        register(41, contact); // the contact's phone, logged in last
        Events eventsC = new Events();
        Login c = logIn(eventsC);
        try {
            Vector numbers = new Vector();
            numbers.addElement("+41" + contact);
            o.protocol.sendSync("sync-s", 0, true, 0, numbers, null, false);
            eventsO.await(o, "onParticipantsUpdated");
            o.protocol.setStatus("hiking in the alps", null, null, null, null); // Settings > Profile
            Object[] told = eventsC.await(c, "onStatusSet");
            assertEquals(owner + "@" + AppConstants.serverHost, told[1]);
            assertEquals("hiking in the alps", told[3]);
            MainController contactsPhone = background(c);
            contactsPhone.onStatusSet((DeliveryOptions) told[0], (String) told[1], ((Long) told[2]).longValue(),
                    (String) told[3]);
            assertEquals("hiking in the alps", contactsPhone.contactCache.getEntry((String) told[1]).status);
            c.socket.close();
            Events again = new Events();
            c = logIn(again); // the notification was acked: not told again at the next login
            again.await(c, "onOfflineCount");
            for (int i = 0; i < again.calls.size(); i++) {
                assertNotEquals("onStatusSet", ((Object[]) again.calls.get(i))[0]);
            }
        } finally {
            o.socket.close();
            c.socket.close();
        }
    }

    // --- contact sync, privacy settings and the blocklist, as StanzaProcessor asks and its handlers read ---

    @Test
    public void syncFindsTheRegisteredNumbersAndPrivacyAndTheBlocklistAreApplied() throws Exception {
        String suffix = "" + (100000 + new Random().nextInt(899999));
        String owner = register(41, "71" + suffix + "1");
        Events eventsO = new Events();
        Login o = logIn(eventsO);
        String contact = register(41, "72" + suffix + "2");
        Events eventsC = new Events();
        Login c = logIn(eventsC);
        String blocked = register(41, "73" + suffix + "3");
        Events eventsB = new Events();
        Login b = logIn(eventsB);
        String stranger = register(41, "74" + suffix + "4");
        Events eventsS = new Events();
        Login s = logIn(eventsS);
        String jidO = owner + "@" + AppConstants.serverHost;
        String jidC = contact + "@" + AppConstants.serverHost;
        String jidB = blocked + "@" + AppConstants.serverHost;
        try {
            // the phone book: the contact (international form), a number with no account (national form), no number
            Vector numbers = new Vector();
            numbers.addElement("+41 72 " + suffix + "2");
            numbers.addElement("075 " + suffix + "5");
            numbers.addElement("call me");
            o.protocol.sendSync("sync-1", 0, true, 0, numbers, null, false);
            Object[] synced = eventsO.await(o, "onParticipantsUpdated");
            assertEquals("sync-1", synced[0]);
            GroupParticipant[] users = (GroupParticipant[]) synced[2];
            assertEquals(3, users.length);
            assertEquals(0, users[0].state); // in
            assertEquals(jidC, users[0].jid);
            assertEquals("+41 72 " + suffix + "2", users[0].code);
            assertEquals(1, users[1].state); // out
            assertEquals("41" + "75" + suffix + "5" + "@" + AppConstants.serverHost, users[1].jid);
            assertEquals(2, users[2].state); // invalid
            assertEquals("call me", users[2].code);

            // last seen for contacts only: saved, read back
            Hashtable settings = new Hashtable();
            settings.put("last", "contacts");
            o.protocol.setPrivacySettings(settings);
            assertEquals("contacts", ((Hashtable) eventsO.await(o, "onPrivacySaved")[0]).get("last"));
            o.protocol.getPrivacySettings();
            Hashtable loaded = (Hashtable) eventsO.await(o, "onPrivacyLoaded")[0];
            assertEquals("contacts", loaded.get("last"));
            assertEquals("all", loaded.get("status"));

            // blocking: the list is read back; the blocked account's message is acked but never delivered
            Hashtable block = new Hashtable();
            block.put(jidB, jidB);
            final boolean[] done = new boolean[1];
            o.protocol.setBlockList(block, new Runnable() {
                public void run() {
                    done[0] = true;
                }
            }, null, null);
            o.protocol.requestPrivacyList();
            assertEquals(jidB, eventsO.await(o, "onBlockedJid")[0]);
            eventsO.await(o, "onBlocklistEnd");
            assertTrue(done[0]);
            byte[] data = "ciphertext".getBytes("UTF-8");
            b.protocol.sendMessage(new MessageKey(jidO, true, "x-1"), 0, 0, null, null, null, null, null, null,
                    new CipherMessage(2, 1, data), null, null, null);
            assertEquals(new MessageKey(jidO, true, "x-1"), eventsB.await(b, "onMessageReceived")[0]);
            c.protocol.sendMessage(new MessageKey(jidO, true, "x-2"), 0, 0, null, null, null, null, null, null,
                    new CipherMessage(2, 1, data), null, null, null);
            assertEquals(new MessageKey(jidC, false, "x-2"), ((Message) eventsO.await(o, "onMessage")[0]).key);

            // the owner goes: the contact sees when, the stranger does not
            c.protocol.subscribePresence(jidO);
            assertEquals(jidO, eventsC.await(c, "onAvailable")[0]);
            s.protocol.subscribePresence(jidO);
            assertEquals(jidO, eventsS.await(s, "onAvailable")[0]);
            o.socket.close();
            Object[] seen = eventsC.await(c, "onLastSeen");
            assertEquals(jidO, seen[0]);
            assertTrue(Math.abs(((Long) seen[1]).longValue() - System.currentTimeMillis()) < 5000L);
            seen = eventsS.await(s, "onLastSeen");
            assertEquals(jidO, seen[0]);
            assertEquals(Long.valueOf(0L), seen[1]); // last="deny"
        } finally {
            o.socket.close();
            c.socket.close();
            b.socket.close();
            s.socket.close();
        }
    }

    // --- the contact sync and the blocklist as the background runs them (MainController, ContactSyncer) ---

    /** The background as it stands once logged in: its contact cache, its stores and the login's connection. */
    private static MainController background(Login login) throws Exception {
        MainController controller = MainController.getInstance();
        if (controller.contactCache == null) {
            controller.contactCache = new ContactCache(new CdbIndexFactory());
            controller.contactCache.start();
            controller.chatDb = new MessagingService(null, controller.contactCache);
            controller.presenceManager = new PresenceManager();
        }
        CdbIndexFactory indexes = new CdbIndexFactory();
        controller.storedReceipts = new StoredReceiptStore(indexes, indexes.getConfig()); // as initialize makes it
        controller.stanzaProcessor = login.protocol;
        controller.setOnline(true);
        ConnectionManager.getInstance().setState(0);
        return controller;
    }

    @Test(timeout = 60000)
    public void theBackgroundSyncsThePhoneBookAndKeepsTheRegisteredContactsUnderTheirPhoneBookNumbers()
            throws Exception {
        String suffix = "" + (100000 + new Random().nextInt(899999));
        String contact = register(42, "72" + suffix + "2");
        String owner = register(42, "71" + suffix + "1");
        String jidC = contact + "@" + AppConstants.serverHost;
        String jidOut = "42" + "75" + suffix + "5" + "@" + AppConstants.serverHost;
        // the phone book: the contact in international form, a national number with no account, a name only
        File book = File.createTempFile("contacts", ".txt");
        Files.write(book.toPath(), ("Ben\t+42 72 " + suffix + "2\nCarl\t075 " + suffix + "5\nDora\n")
                .getBytes("UTF-8"));
        System.setProperty("pim.contacts", book.getPath());
        Events events = new Events();
        Login o = logIn(events);
        o.socket.setSoTimeout(20000); // the index's write lock may be waited for (5 s at most)
        try {
            MainController controller = background(o);
            controller.chatRunner = null; // a runner left by another test, woken, would take the connection state
            ContactSyncer syncer = new ContactSyncer(new SyncRelay(controller), controller.contactCache);
            syncer.begin();
            syncer.requestSync(false, true, false); // after the login, as setReady asks it
            // the phone book is indexed, then its numbers go out as the phone book has them
            Object[] synced = events.await(o, "onParticipantsUpdated");
            GroupParticipant[] users = (GroupParticipant[]) synced[2];
            assertEquals(2, users.length);
            controller.onParticipantsUpdated((String) synced[0], ((Integer) synced[1]).intValue(), users);
            SyncJob.waitForSyncState("test");

            assertEquals(jidC, controller.contactCache.findSuffix("+42 72 " + suffix + "2"));
            assertEquals(jidOut, controller.contactCache.findSuffix("075 " + suffix + "5"));
            CacheEntry3 ben = controller.contactCache.getEntry(jidC);
            assertEquals("Ben", ben.name);
            assertEquals("Ben", controller.contactCache.getValue(jidC)); // the name a chat is shown with (ChatEntry)
            assertTrue(ben.flag); // has an account
            assertFalse(controller.contactCache.getEntry(jidOut).flag);
            Favorites favorites = new Favorites();
            assertTrue(favorites.load());
            assertEquals(1, favorites.size());
            assertTrue(favorites.contains(jidC));
            assertEquals(2, CachedRecord.size()); // the contacts with numbers: not Dora
            assertEquals(2, CachedRecord.count());
        } finally {
            o.socket.close();
        }
    }

    @Test
    public void aContactBlockedFromTheForegroundCannotWriteUntilUnblocked() throws Exception {
        String blocked = register(43, "72" + (1000000 + new Random().nextInt(8999999)));
        Events eventsB = new Events();
        Login b = logIn(eventsB);
        String owner = register(43, "71" + (1000000 + new Random().nextInt(8999999)));
        Events eventsO = new Events();
        Login o = logIn(eventsO);
        String jidO = owner + "@" + AppConstants.serverHost;
        String jidB = blocked + "@" + AppConstants.serverHost;
        try {
            MainController controller = background(o);
            // the foreground's list after "block" (ChatSessionManager.sendLogoutRequest): packet 29
            JidSet list = new JidSet();
            list.addEntry(jidB);
            controller.dispatchPacket(list.toBytes(), (byte) 29);
            assertEquals(jidB, eventsO.await(o, "onBlockedJid")[0]); // read back from the server
            eventsO.await(o, "onBlocklistEnd");
            byte[] data = "ciphertext".getBytes("UTF-8");
            b.protocol.sendMessage(new MessageKey(jidO, true, "b-1"), 0, 0, null, null, null, null, null, null,
                    new CipherMessage(2, 1, data), null, null, null);
            assertEquals(new MessageKey(jidO, true, "b-1"), eventsB.await(b, "onMessageReceived")[0]);

            controller.dispatchPacket(new JidSet().toBytes(), (byte) 29); // unblocked
            eventsO.await(o, "onBlocklistEnd");
            b.protocol.sendMessage(new MessageKey(jidO, true, "b-2"), 0, 0, null, null, null, null, null, null,
                    new CipherMessage(2, 1, data), null, null, null);
            // the first message that arrives is the one sent after the unblock: b-1 was refused
            assertEquals(new MessageKey(jidB, false, "b-2"), ((Message) eventsO.await(o, "onMessage")[0]).key);
        } finally {
            o.socket.close();
            b.socket.close();
        }
    }

    @Test
    public void aMessageComesInUnreadItsChatReadSendsTheReceiptAndTheAnswerWrittenIsStoredAndEncrypted()
            throws Exception {
        String contact = register(46, "72" + (1000000 + new Random().nextInt(8999999)));
        Events eventsB = new Events();
        Login b = logIn(eventsB);
        String owner = register(46, "71" + (1000000 + new Random().nextInt(8999999)));
        Events eventsO = new Events();
        Login o = logIn(eventsO);
        String jidO = owner + "@" + AppConstants.serverHost;
        String jidB = contact + "@" + AppConstants.serverHost;
        try {
            MainController controller = background(o);
            controller.chatStore = new ChatStore(jidO, controller.contactCache);
            CryptoUtil.setProvider(CryptoHelper.getInstance()); // as ChatSessionManager does at the start
            controller.keyStore = KeyManager.getInstance();
            controller.preKeyQueue = new MessageQueue();
            b.protocol.sendMessage(new MessageKey(jidO, true, "r-1"), 0, 0, null, null, null, null, null, null,
                    new CipherMessage(2, 1, "ciphertext".getBytes("UTF-8")), null, null, null);
            Message in = (Message) eventsO.await(o, "onMessage")[0];
            in.setText("hello"); // as MessageDecryptTask leaves it
            controller.deliverMessage(in);
            controller.chatDb.flush();
            assertEquals(0x80, controller.chatDb.getMessage(in.key, false).flags & 0x80);
            assertEquals(1, controller.chatStore.getEntry(jidB).getUnreadCount());

            // the foreground opened the chat (ChatSessionManager): packet 5, the last message seen
            in.flags &= ~0x80;
            controller.dispatchPacket(MessageCodec.sessionToBytes(new ClassInfoStream(in)), (byte) 5);
            assertEquals(0, controller.chatStore.getEntry(jidB).getUnreadCount());
            DeliveryOptions read = (DeliveryOptions) eventsB.await(b, "onRead")[0];
            assertEquals(jidO, read.from);
            assertEquals("r-1", read.id);

            // the contact's keys on the server (the keys of this phone, uploaded as the contact's phone does its own)
            KeyManager keys = KeyManager.getInstance();
            assertTrue(new GenKeysTask(keys, "AX_GEN_KEYS").run());
            Config store = KeyManager.getStore(keys);
            PreKeyList upload = store.getPreKeyStore().openIterator();
            b.protocol.uploadPreKeys(keys.getIdentityKey("self"), ByteUtils.encodePublicKey(store.getRegistrationId()),
                    (byte) 5, upload, store.getIdentityStore().getLatestPayload());
            upload.close();
            eventsB.await(b, "onData");

            // the answer written in the foreground: packet 11, stored and on the chat; with no session yet it waits
            // (state 14) for the contact's keys, then is encrypted and waits in the send queue until it is ready
            controller.sendQueue = SendQueue.getInstance();
            controller.contactSyncer = new ContactSyncer(new SyncRelay(controller), controller.contactCache); // idle
            controller.setReady(false);
            Message answer = new Message(jidB, "hi", null);
            controller.dispatchPacket(MessageCodec.messageToBytes(answer), (byte) 11);
            controller.chatDb.flush();
            ChatEntry chat = controller.chatStore.getEntry(jidB);
            assertEquals(answer.key.id, chat.remoteJid); // the chat's last message
            assertTrue(chat.fromMe);
            assertEquals("hi", controller.chatDb.getMessage(answer.key, false).getData());
            assertEquals(14, controller.chatDb.getMessage(answer.key, false).status);
            Object[] bundle = eventsO.await(o, "storeSession"); // the keys, taken as the runner's KeyManager does
            keys.storeSession((String) bundle[0], (byte[]) bundle[1], (byte[]) bundle[2],
                    ((Byte) bundle[3]).byteValue(), (SignedPreKey) bundle[4], (SignedPreKey) bundle[5]);
            controller.chatDb.flush();
            assertTrue(controller.sendQueue.hasTask(answer.key)); // encrypted, waiting for the login
            controller.setReady(true);
            Message got = (Message) eventsB.await(b, "onMessage")[0];
            assertEquals(new MessageKey(jidO, false, answer.key.id), got.key);
            assertEquals(1, got.cipher.type); // pkmsg: the session's first message
            b.protocol.sendReadReceipt(got.key, null, null);
            Object[] receipt = eventsO.await(o, "onRead");
            controller.onRead((DeliveryOptions) receipt[0], (String[]) receipt[1], ((Long) receipt[2]).longValue());
            controller.chatDb.flush();
            assertEquals(13, controller.chatDb.getMessage(answer.key, false).status);

            // one left unsent when the phone stopped: the chat loaded at the start (even twice) queues it once,
            // the next login encrypts it anew and it reaches the contact; the server's ack takes it off the queue
            Message unsent = new Message(jidB, "still there?", null);
            assertTrue(controller.chatDb.putMessageAndWait(unsent, null, null));
            controller.sessionHandler = new OutgoingQueue();
            controller.groups = new ExpiringCache();
            controller.chatStore.loadEntry(controller.chatDb, new ChatEntry(jidB, false));
            controller.chatStore.loadEntry(controller.chatDb, new ChatEntry(jidB, false));
            assertEquals(1, controller.sessionHandler.countByName(jidB));
            controller.logout(); // logged in again
            got = (Message) eventsB.await(b, "onMessage")[0];
            assertEquals(new MessageKey(jidO, false, unsent.key.id), got.key);
            assertNotNull(got.cipher);
            Object[] ack;
            do {
                ack = eventsO.await(o, "onMessageReceived");
            } while (!unsent.key.equals(ack[0]));
            controller.onMessageReceived(unsent.key, null, null, 0);
            assertEquals(0, controller.sessionHandler.countByName(jidB));
        } finally {
            o.socket.close();
            b.socket.close();
        }
    }

    @Test
    public void thePresenceOfAContactWhoseChatIsOpenIsAskedForAndKept() throws Exception {
        String contact = register(44, "72" + (1000000 + new Random().nextInt(8999999)));
        Login b = logIn(new Events());
        register(44, "71" + (1000000 + new Random().nextInt(8999999)));
        Events eventsO = new Events();
        Login o = logIn(eventsO);
        String jidB = contact + "@" + AppConstants.serverHost;
        try {
            MainController controller = background(o);
            // the foreground shows a message of the contact (ChatSessionManager.sendPresence): packet 25
            controller.dispatchPacket(new PresenceUpdate(new Message(new MessageKey(jidB, false, "p-1"))).toBytes(),
                    (byte) 25);
            controller.onAvailable((String) eventsO.await(o, "onAvailable")[0]);
            assertEquals(1, controller.presenceManager.getContactState(jidB).state); // online
            b.socket.close();
            Object[] seen;
            do { // the subscription's answer may have come before the contact was available: never seen
                seen = eventsO.await(o, "onLastSeen");
            } while (((Long) seen[1]).longValue() == 0L);
            controller.onLastSeen((String) seen[0], ((Long) seen[1]).longValue());
            ContactPresence gone = controller.presenceManager.getContactState(jidB);
            assertEquals(2, gone.state);
            assertTrue(Math.abs(gone.lastSeen - System.currentTimeMillis()) < 5000L);
        } finally {
            o.socket.close();
        }
    }

    @Test
    public void anIncomingMessageIsReceiptedAReceiptAckedAndAGroupsReceiptNamesTheReaderSoNothingComesAgain()
            throws Exception {
        Events eventsB = new Events();
        Events eventsO = new Events();
        String jidB = register(45, "72" + (1000000 + new Random().nextInt(8999999))) + "@" + AppConstants.serverHost;
        Login b = logIn(eventsB);
        String jidO = register(45, "71" + (1000000 + new Random().nextInt(8999999))) + "@" + AppConstants.serverHost;
        Login o = logIn(eventsO);
        Login again = null;
        try {
            MainController controller = background(o);
            controller.chatStore = new ChatStore(jidO, controller.contactCache);
            // the contact's message, stored by the background: its delivery receipt goes to the contact
            b.protocol.sendMessage(new MessageKey(jidO, true, "d-1"), 0, 0, null, null, null, null, null, null,
                    new CipherMessage(2, 1, "ciphertext".getBytes("UTF-8")), null, null, null);
            Message in = (Message) eventsO.await(o, "onMessage")[0];
            in.setText("hello"); // as MessageDecryptTask leaves it
            controller.deliverMessage(in);
            DeliveryOptions delivered = (DeliveryOptions) eventsB.await(b, "onDelivered")[0];
            assertEquals(jidO, delivered.from);
            assertEquals("d-1", delivered.id);

            // the read receipt of an own message, applied by the background, is acked
            o.protocol.sendMessage(new MessageKey(jidB, true, "d-2"), 0, 0, null, null, null, null, null, null,
                    new CipherMessage(2, 1, "ciphertext".getBytes("UTF-8")), null, null, null);
            b.protocol.sendReadReceipt(((Message) eventsB.await(b, "onMessage")[0]).key, null, null);
            Object[] read = eventsO.await(o, "onRead");
            controller.onRead((DeliveryOptions) read[0], (String[]) read[1], 0L);

            // a group's message: its receipts name the member who sends them, so they reach its sender
            Vector members = new Vector();
            members.addElement(jidO);
            b.protocol.createGroup("Trip", null, null, members, null, null, null);
            String group = (String) eventsB.await(b, "onGroupCreated")[0];
            o.protocol.sendAck((DeliveryOptions) eventsO.await(o, "onGroupCreated")[0], true);
            b.protocol.sendMessage(new MessageKey(group, true, "g-1"), 0, 0, null, null, null, null, null, null,
                    new CipherMessage(2, 2, "group ciphertext".getBytes("UTF-8")), null, null, null);
            in = (Message) eventsO.await(o, "onMessage")[0];
            in.setText("hello group");
            controller.deliverMessage(in);
            delivered = (DeliveryOptions) eventsB.await(b, "onDelivered")[0];
            assertEquals(group, delivered.from);
            assertEquals(jidO, delivered.participant);
            in.flags &= ~0x80; // the group's chat read (packet 5)
            controller.dispatchPacket(MessageCodec.sessionToBytes(new ClassInfoStream(in)), (byte) 5);
            DeliveryOptions groupRead = (DeliveryOptions) eventsB.await(b, "onRead")[0];
            assertEquals(group, groupRead.from);
            assertEquals("g-1", groupRead.id);
            assertEquals(jidO, groupRead.participant);
            // typing in the group's chat (packet 4) reaches the other member, with who types
            controller.dispatchPacket(MessageCodec.pendingTaskToBytes(new PresenceRequest(group, 0, (String) null)),
                    (byte) 4);
            Object[] typing = eventsB.await(b, "onComposing");
            assertEquals(group, typing[0]);
            assertEquals(jidO, typing[1]);
            o.protocol.subscribePresence(jidB); // answered once the server has taken what came before
            eventsO.await(o, "onAvailable");
            o.socket.close();

            // logged in again: the server keeps neither the message nor the receipt
            Events eventsAgain = new Events();
            again = logIn(eventsAgain);
            assertEquals(Integer.valueOf(0), eventsAgain.await(again, "onOfflineCount")[0]);
        } finally {
            if (again != null) {
                again.socket.close();
            }
            o.socket.close();
            b.socket.close();
        }
    }

    @Test
    public void theChatOfAContactWhoTypedFirstAsksForItsPresence() throws Exception {
        Events eventsO = new Events();
        String jidB = register(47, "72" + (1000000 + new Random().nextInt(8999999))) + "@" + AppConstants.serverHost;
        Login b = logIn(new Events());
        String jidO = register(47, "71" + (1000000 + new Random().nextInt(8999999))) + "@" + AppConstants.serverHost;
        Login o = logIn(eventsO);
        try {
            MainController controller = background(o);
            // the contact types before its chat is open
            b.protocol.sendComposing(jidO, null, null);
            Object[] typing = eventsO.await(o, "onComposing");
            controller.onComposing((String) typing[0], (String) typing[1], (String) typing[2]);
            // the chat opened (ChatScreen): packet 4, in the chat; the contact's presence is asked for
            controller.dispatchPacket(MessageCodec.pendingTaskToBytes(new PresenceRequest(jidB, 1, (String) null)),
                    (byte) 4);
            assertEquals(jidB, eventsO.await(o, "onAvailable")[0]);
        } finally {
            o.socket.close();
            b.socket.close();
        }
    }

    // --- the binary stanza codec ---

    @Test
    public void aStanzaWrittenIsReadBackWithTagAttributesChildrenAndData() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WbxmlWriter writer = new WbxmlWriter(bytes, Log.INBOUND, Log.OUTBOUND, 4096, null);
        writer.startStream(AppConstants.serverHost, "S40-test");
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        StanzaNode sent = new StanzaNode("message", new StanzaAttribute[] {
                new StanzaAttribute("to", "4915112345678@s.whatsapp.net"),   // a jid
                new StanzaAttribute("type", "chat"),                          // dictionary tokens
                new StanzaAttribute("id", "1702-42"),                         // packed digits
                new StanzaAttribute("notify", "Zoë Ölmez, not in any dictionary") },
                new StanzaNode[] {
                        new StanzaNode("body", null, "hallo €"),
                        new StanzaNode("enc", new StanzaAttribute[] { new StanzaAttribute("v", "2") }, data),
                        new StanzaNode("urn:xmpp:receipts", null),                // the second dictionary
                        new StanzaNode("x-unknown-tag", null) });
        writer.write(sent);
        writer.write(new StanzaNode("ack", null, "next"));

        InputStream in = new ByteArrayInputStream(bytes.toByteArray());
        byte[] prefix = new byte[4];
        assertEquals(4, in.read(prefix));
        assertEquals('W', prefix[0]);
        assertEquals('A', prefix[1]);
        WbxmlReader reader = new WbxmlReader(in, Log.INBOUND, Log.OUTBOUND);
        reader.readStreamStart();
        StanzaNode got = reader.receive();

        assertEquals("message", got.tag);
        assertEquals(4, got.attributes.length);
        assertEquals("4915112345678@s.whatsapp.net", got.getAttr("to", null));
        assertEquals("chat", got.getAttr("type", null));
        assertEquals("1702-42", got.getAttr("id", null));
        assertEquals("Zoë Ölmez, not in any dictionary", got.getAttr("notify", null));
        assertEquals(4, got.children.length);
        assertEquals("body", got.getChild(0).tag);
        assertEquals("hallo €", new String(got.getChild(0).content, "UTF-8"));
        assertEquals("enc", got.getChild(1).tag);
        assertEquals("2", got.getChild(1).getAttr("v", null));
        assertArrayEquals(data, got.getChild(1).content);
        assertEquals("urn:xmpp:receipts", got.getChild(2).tag);
        assertEquals("x-unknown-tag", got.getChild(3).tag);
        assertNull(got.getChild(3).children);

        StanzaNode next = reader.receive();
        assertEquals("ack", next.tag);
        assertEquals("next", new String(next.content, "UTF-8"));
    }
}
