/*
 * Runs a background thread that repeatedly opens a socket to the chat server, wraps the streams in
 * counting, optional HTTP-chunked and binary protocol layers, builds a StanzaProcessor, logs in
 * and then reads stanzas until the link ends. Between attempts it blocks in awaitSignal until
 * wakeUp is called, and after failures it rotates the port (443, 5222, 80) and a host seed from 1
 * to 16. The ConnectionManager singleton gets state codes 1 while preparing, 2 while logging in, 0
 * once online, 3 when down and 4 on a forced status update, plus reconnect scheduling.
 * tryRequestStop and consumeStop share the connected and stopRequested flags under the object
 * lock.
 */
package unnamed;

import com.lanvedor.client.test.WhatsAppBG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.SocketConnection;
import javax.microedition.rms.RecordStoreException;

// Connects to the chat server, sets up the streams and the session,
// then reads and dispatches stanzas in a loop.
public final class ChatConnectionRunner extends SafeThread implements EventSink {
    /**
     * Used only to set the socket send buffer to at least four times this value, 4096 bytes.
     */
    private final int BUFFER_SIZE = 1024;
    /**
     * Only a starting point for nextPort, so the first attempt uses 443.
     */
    private final int DEFAULT_PORT = 80;

    // Delay in ms before buffered writes are flushed
    private static long flushDelay = 250L;
    private MainController session;
    private final ChatDatabase queue;
    /**
     * Set by wakeUp and consumed by awaitSignal, so a wake-up that arrives before the thread waits
     * is not lost.
     */
    private boolean signalled = false;
    public StanzaProcessor chat;

    /**
     * Set just before a socket is created and cleared by consumeStop when no stop is pending;
     * tryRequestStop only accepts a stop while it is true.
     */
    private boolean connected = false;
    private boolean stopRequested = false;
    /**
     * While true, the post-login push config and privacy list request are skipped; updateStatus
     * clears it.
     */
    boolean pendingRefresh = false;
    /**
     * updateStatus ignores a status equal to this value.
     */
    String expectedJid = null;
    /**
     * Read once by buildEndpoint and then cleared, so it affects only the next connect attempt.
     */
    private String hostOverride = null;
    private boolean preferPort80 = true;

    /**
     * When non-null at setup time, this alias and sessionKey are applied to the new
     * StanzaProcessor under the object lock.
     */
    private String pendingAlias = null;
    private byte[] sessionKey = null;

    public ChatConnectionRunner(MainController ctrl, ChatDatabase queue) {
        super("FunXMPPRunner");
        this.session = ctrl;
        this.queue = queue;
    }

    // Returns the next port to try when a port fails to connect
    private int nextPort(int currentPort) {
        // Traces the rotation: 443 goes to 5222, 5222 goes to 80 while preferPort80 is true
        // (otherwise 443), and 80 or any other port goes to 443.
        switch (currentPort) {
            case 443:
                return 5222;
            case 5222:
                if (true == preferPort80) {
                    return 80;
                } else {
                    return 443;
                }

            default:
                return 443;
        }
    }

    // Returns the "host:port" endpoint for the given port.
    // If "hostOverride" is set, it is used once instead of the default host.
    private String buildEndpoint(int port, int portSeed) {
        // The seed is inserted before the first dot of the whole buffer, prefix included. For
        // example, with a host of "c.example", seed 3 and port 443, and a prefix without a dot,
        // the result ends in "c3.example:443".
        StringBuffer buffer = new StringBuffer(AppConstants.socketPrefix);
        if (hostOverride == null) {
            buffer.append(AppUtils.readResourceBytes(AppConstants.encodedValueA));
            // insert the seed before the first dot of the host name
            buffer.insert(buffer.toString().indexOf('.'), portSeed);
        } else {
            // An override host is used verbatim with no seed and is cleared right away.
            buffer.append(hostOverride);
            hostOverride = null;
        }
        buffer.append(':');
        buffer.append(port);
        return buffer.toString();
    }

    private synchronized void awaitSignal() {
        // Waits only when no signal is pending and returns after one notify; an interrupt or other
        // exception is swallowed and also ends the wait.
        if (!signalled) {
            try {
                wait();
            } catch (Exception e) {
            }
        }
        signalled = false;
    }

    public final synchronized void wakeUp() {
        signalled = true;
        notify();
    }

    // When connected, set stopRequested to true
    public final synchronized boolean tryRequestStop() {
        // Returns false when no attempt is in progress, so the caller learns that no loop will see
        // the request.
        if (connected) {
            stopRequested = true;
            return true;
        }
        return false;
    }

    private synchronized boolean consumeStop() {
        // A pending stop is reported but left set; otherwise the attempt is marked as no longer
        // connected.
        if (stopRequested) {
            AppUtils.logEntry(586201439247528739L, new Object[]{});
            return true;
        } else {
            connected = false;
            return false;
        }
    }

    // Main connection loop, run from execute()
    private void runConnectionLoop() {

        // Starts true so the very first attempt waits for wakeUp. It is cleared after a successful
        // setup, which lets the next pass reconnect without waiting unless a later branch sets it
        // again.
        boolean shouldWait = true;

        ConnectionManager connectionManager = ConnectionManager.getInstance();
        StanzaProcessor protocol;
        // Counts login attempts that did not finish. It is reset when the thread is woken and
        // after a login succeeds, and the finally block uses it to choose the back-off.
        int failureCount = 0;

        // Start with the port that follows 80
        int port = nextPort(DEFAULT_PORT);
        // Host seed in the range 1 to 16, inserted into the host name by buildEndpoint.
        int portSeed = 1 + ((new Random()).nextInt(16));

        // Session token kept from the last successful login and handed to the next
        // BinaryConnection.
        byte[] sessionTokenBytes = null;

        // One flusher is shared by every WbxmlWriter this loop creates, across all reconnects.
        WriteFlusher flusher = new WriteFlusher((byte) 0);
        // Combined with the port later, giving a resource such as "S40-<version>-443".
        String userAgentBase = "S40-" + WhatsAppBG.getInstance().getMidletVersion() + '-';
        MetricsManager metricsManager = MetricsManager.getInstance();

        while (true) {
            SocketConnection socket = null;
            ProxiedSocketConnection rawConn;
            InputStream input = null;
            OutputStream output = null;
            boolean networkMetered = false;

            session.updateChecker.refresh();

            MainController ctrl1 = session;
            ctrl1.pendingChecker.checkPending();

            // Exceptions here are caught, so a failing license lookup never stops the loop.
            try {
                int primary = LicenseStore.getPrimaryNumber();
                String nonce = LicenseStore.getPrimaryCredential();

                // The verification result is only logged
                if (!LicenseStore.verifyToken(primary, nonce)) {
                    AppUtils.logEntry(-5713052330914750990L, new Object[]{});
                }
            } catch (Throwable t) {
                AppUtils.logEntry(-791828049737113769L, new Object[]{t});
            }

            // Blocks until wakeUp; failureCount restarts so the back-off does not carry over from
            // before the wait.
            if (shouldWait) {
                awaitSignal();
                AppUtils.logEntry(-4570704808073344740L, new Object[]{});
                failureCount = 0;
            }

            MetricBatch metricBatch = metricsManager.newBatch();
            // metricType tracks the phase (IDLE, then CONNECTING, then null after login, then
            // ONLINE), and the finally block closes the batch according to the value it ends with.
            MetricType metricType = MetricType.IDLE;
            metricBatch.begin(MetricEvent.START);

            metricsManager.setMetricValue(metricBatch, MetricKey.PORT, port, false);
            metricsManager.setMetricValue(metricBatch, MetricKey.ATTEMPT, 1, false);

            connectionManager.setState(1);

            // A missing key, account id, network or valid account marks the state as down and
            // sends the loop back to wait for the next wakeUp.
            byte[] keyData = loadSavedKey();
            if (keyData == null || keyData.length == 0) {
                connectionManager.setState(3);
                shouldWait = true;
                continue;
            }

            String userId = LicenseStore.getAccountId();
            if (userId == null || userId.length() == 0) {
                AppUtils.logEntry(3919451812272073229L, new Object[]{});
                connectionManager.setState(3);
                shouldWait = true;
                continue;
            }

            if (!session.isNetworkUp()) {
                AppUtils.logEntry(1944323520410285434L, new Object[]{});
                connectionManager.setState(3);
                shouldWait = true;
                continue;
            }

            if (!session.isAccountValid()) {
                AppUtils.logEntry(-2584051750255754699L, new Object[]{});
                connectionManager.setState(3);
                shouldWait = true;
                continue;
            }

            // Unlike the checks above, this one pauses the scheduler for 30 s and keeps shouldWait
            // as it was.
            if (connectionManager.isSent() && LicenseStore.hasPendingAccount()) {
                AppUtils.logEntry(6896393739962817218L, new Object[]{});
                connectionManager.setState(3);
                session.scheduler.pause(30000L);
                continue;
            }

            // A metered network later makes the processor call disablePresence instead of
            // enablePresence.
            networkMetered = connectionManager.refreshCellnet();

            // build the "host:port" endpoint for this attempt
            String endpoint = buildEndpoint(port, portSeed);

            AppUtils.logEntry(-8059927278792608508L,
                    new Object[]{
                            new StringBuffer().append(userId).toString(),
                            new StringBuffer().append(networkMetered).toString(),
                            new StringBuffer().append(endpoint).toString(),
                            new StringBuffer().append(Runtime.getRuntime().freeMemory()).toString()});

            try {
                // Set before the socket exists, so a tryRequestStop during the connect is accepted
                // and seen by consumeStop below.
                connected = true;
                try {
                    rawConn = new ProxiedSocketConnection(endpoint);
                    socket = rawConn;
                } catch (IOException ioex) {
                    AppUtils.logEntry(6562140685859901626L, new Object[]{ioex});
                    throw ioex;
                }
                rawConn.open();
                AppUtils.logEntry(-3782146640245378347L, new Object[]{});
            } catch (Throwable th) {
                shouldWait = true;
                AppUtils.logEntry(-4636197894889127922L,
                        new Object[]{new StringBuffer().append(th.toString()).toString()});

                // If a stop is pending, the thread ends here. Otherwise the port and seed advance;
                // for example seed 5 becomes 6 and seed 16 wraps to 1 + 16 % 16 = 1.
                if (consumeStop()) {
                    AppUtils.closeConnection(socket);
                    metricsManager.recordState(metricBatch, metricType, true);
                    return;
                }

                // try the next port and host seed
                AppUtils.closeConnection(socket);
                metricsManager.recordState(metricBatch, metricType, true);
                port = nextPort(port);
                portSeed = 1 + portSeed % 16;
                connectionManager.setState(3);
                connectionManager.scheduleReconnect();
                continue;
            }

            // The stop is checked again after a successful open, so a stop requested during the
            // connect still ends the thread.
            if (consumeStop()) {
                AppUtils.closeConnection(socket);

                metricsManager.recordState(metricBatch, metricType, true);
                return;
            }

            try {
                // tcp socket options
                socket.setSocketOption((byte) 0, 1); // DELAY
                socket.setSocketOption((byte) 2, 1); // KEEPALIVE
                socket.setSocketOption((byte) 1, 0); // LINGER


                // Raises the send buffer only if the platform default is below 4096 bytes.
                if (socket.getSocketOption((byte) 4) < BUFFER_SIZE * 4) { // SNDBUF
                    socket.setSocketOption((byte) 4, BUFFER_SIZE * 4);

                }
                input = socket.openInputStream();
                output = socket.openOutputStream();

                metricsManager.recordState(metricBatch, metricType, false);

                metricsManager.setMetricValue(metricBatch, MetricKey.ATTEMPT, 2, false);
                metricType = MetricType.CONNECTING;

                // The counting input wraps the raw socket stream, so received-byte totals include
                // the HTTP headers and chunk framing added below.
                output = new TaggedOutputStream(output, 1);
                input = new CountingInputStream(input, 1);

                if (port == 80) {
                    // On port 80 the session is tunnelled through a chunked HTTP POST request

                    String httpRequest =
                            "POST /chat HTTP/1.1\r\nHost: c.chat.example\r\nUser-Agent: Mozilla/5.0 (compatible; WAChat/1.2; +http://www.chat.example/contact)\r\nTransfer-Encoding: chunked\r\n\r\n";

                    byte[] fakeHttpReqData = httpRequest.getBytes("UTF-8");

                    output.write(fakeHttpReqData);
                    output.flush();

                    String statusLine =
                            AppUtils.readLine(input);

                    // A short or non-numeric status line throws here or in the parse below; the
                    // outer catch then moves the port off 80.
                    if (!statusLine.toUpperCase().startsWith("HTTP/1")) {
                        throw new IllegalStateException(new StringBuffer().append("non-http response: ").append(statusLine).toString());
                    }

                    // Takes the three status digits; for "HTTP/1.1 200 OK", characters 9 to 11
                    // give 200.
                    int statusCode =
                            Integer.parseInt(statusLine.substring(9, 12));

                    boolean isChunked = false;

                    String headerLine;
                    // Headers are read until the empty line. isChunked reflects the last
                    // Transfer-Encoding header seen, and every header of a non-200 response is
                    // logged.
                    while ((headerLine = AppUtils.readLine(input)).length() > 0) {
                        if (HttpRequest.headerStartsWith(AppConstants.transferEncodingHeader, headerLine)) {
                            String headerValue =
                                    HttpRequest.extractHeaderValue(headerLine).toLowerCase();
                            isChunked =
                                    headerValue.equals(AppConstants.chunkedValue);
                        }
                        if (statusCode != 200) {
                            AppUtils.logEntry(2961338206525931766L,
                                    new Object[]{new StringBuffer().append(headerLine).toString()});

                        }
                    }

                    if (statusCode != 200 || !isChunked) {
                        throw new IllegalStateException(new StringBuffer().append("Recieving http mode response headers with response code: ").append(statusCode).append(" .Either responseCode not 200 or Transfer-Encoding: chunked response header not found").toString());
                    }

                    // Only after a 200 chunked reply are both directions wrapped in chunk framing,
                    // with the output built with a size of 1024.
                    output = new ChunkedOutputStream(output, 1024);
                    input = new ChunkedInputStream(input);
                    AppUtils.logEntry(-2041642419231979769L, new Object[]{});
                }

                String userLicenseKey;
                // A missing or empty license key falls back to the fixed text "s40 user".
                userLicenseKey = LicenseStore.getLicenseKey();
                if (userLicenseKey == null || userLicenseKey.length() == 0) {
                    userLicenseKey = "s40 user";
                }

                String resource;

                String[] inboundLog = Log.INBOUND;
                String[] outboundLog = Log.OUTBOUND;

                WbxmlReader inputStream =
                        new WbxmlReader(input, inboundLog, outboundLog);

                WbxmlWriter outputStream =
                        new WbxmlWriter(output, inboundLog, outboundLog, 4096, flusher);

                Md5Digest md5value =
                        new Md5Digest();

                // Reuses the session token saved from the previous login, which is null on the
                // first attempt.
                BinaryConnection connection =
                        new BinaryConnection(inputStream, outputStream, md5value, sessionTokenBytes);

                String hostName = AppConstants.serverHost;

                resource = new StringBuffer().append(userAgentBase).append(port).toString();

                String accountName = userId;
                String licenseKey = userLicenseKey;

                protocol = new StanzaProcessor(connection, hostName, resource, accountName, licenseKey, keyData,
                        session, session, session, session.connectionInfo,
                        this, SessionKeys.getInstance(), null, null);

                protocol.disableUrgentSend(false);
                protocol.disableSendAcks(false);
                connection.setContext(protocol);

                // The network codes from DeviceInfo2 slot 0 and the first two device parts are
                // passed to the connection setters in this order, and the platform is sent as an
                // empty string.
                String mcc = DeviceInfo2.getMcc(0);
                String mnc = DeviceInfo2.getMnc(0);
                String[] deviceParts = DeviceInfo2.deviceParts();
                String manufacturer = deviceParts[0];
                String model = deviceParts[1];
                String brand = AppConstants.nokiaLabel;

                connection.setPhone(mcc);
                connection.setDeviceId(mnc);
                connection.setOsVersion(manufacturer);
                connection.setAppVersion(brand);
                connection.setModel(model);
                connection.setPlatform("");

                synchronized (this) {
                    if (pendingAlias != null) {
                        protocol.setDeviceId(pendingAlias);
                        Object listener = protocol.stateListener;
                        if (listener instanceof SessionKeys) {
                            ((SessionKeys) listener).setKeys(sessionKey);
                        }
                    }
                }
            } catch (Throwable th) {
                // Any setup failure on port 80 moves to 443 so the HTTP tunnel is not retried at
                // once. State 3 and a scheduled reconnect follow, and all streams and the socket
                // are closed.
                shouldWait = true;
                if (port == 80) {
                    port = nextPort(port);
                }

                AppUtils.logEntry(-3543623858723114337L,
                        new Object[]{new StringBuffer().append(th.toString()).toString()});

                metricsManager.recordState(metricBatch, metricType, true);
                connectionManager.setState(3);
                connectionManager.scheduleReconnect();
                AppUtils.closeInput(input);
                AppUtils.closeOutput(output);
                AppUtils.closeConnection(socket);
                continue;
            }

            shouldWait = false;
            boolean forceReregister = false;
            boolean forceStatusUpdate = false;

            connectionManager.setState(2);
            try {
                // Incremented before login and reset to 0 only if the block below completes, so
                // repeated login failures accumulate.
                failureCount++;

                try {
                    boolean online = session.isConnected();
                    if (networkMetered) {
                        protocol.disablePresence(online);
                    } else {
                        protocol.enablePresence(online);
                    }

                    BinaryConnection binaryConnection;
                    StanzaProcessor processor = protocol;
                    // Saves the server-issued token for the next BinaryConnection.
                    if (processor.connection instanceof BinaryConnection) {
                        processor = protocol;
                        binaryConnection = (BinaryConnection) processor.connection;
                        sessionTokenBytes = binaryConnection.sessionToken;
                    }

                    // Clears the three slots that the id 2 SessionException branch below fills.
                    PrivacyStore.clearFlag(65);
                    PrivacyStore.clearFlag(66);
                    PrivacyStore.clearFlag(67);
                    failureCount = 0;
                } catch (SessionException se) {
                    // Each continue here still runs the inner and outer finally blocks, which
                    // apply forceReregister or forceStatusUpdate before the next pass.
                    if (se.id == 1) {
                        forceReregister = true;
                        AppUtils.logEntry(-8457538777014738519L, new Object[]{});
                        continue;
                    } else if (se.id == 0) {
                        AppUtils.logEntry(4020492362284256969L, new Object[]{});

                        forceStatusUpdate = true;
                        continue;
                    } else if (se.id == 2) {
                        PrivacyStore.set(65, se.tokenValue);
                        PrivacyStore.set(66, se.nonceValue);
                        PrivacyStore.setLong(67, System.currentTimeMillis());
                        session.sendPacket(new byte[1], (byte) 101);
                        shouldWait = true;

                        AppUtils.logEntry(3491219490897635628L,
                                new Object[]{});
                    } else {

                        AppUtils.logEntry(1776306344740893093L,
                                new Object[]{
                                        new StringBuffer().append(se.id).toString(),
                                        new StringBuffer().append(se.toString()).toString()});
                    }
                } catch (ProtocolException pe) {

                    // On port 80, a protocol error moves the next attempt to 443.
                    if (port == 80) {
                        port = nextPort(port);
                    }

                    AppUtils.logEntry(1346103536323594099L,
                            new Object[]{
                                    new StringBuffer().append(pe.toString()).toString()});
                    continue;
                } finally {
                    // Server values are in seconds; the manager gets the send time in
                    // milliseconds, and only when the value is positive.
                    if (protocol.lastSendTime > 0L) {
                        connectionManager.lastResult = protocol.retryLimit;
                        connectionManager.nextRetryTime = protocol.lastSendTime * 1000L;
                    }
                }

                AppUtils.logEntry(7040674636572627680L,
                        new Object[]{
                                new StringBuffer().append(protocol.retryLimit).toString(),
                                new StringBuffer().append(protocol.lastSendTime).toString()});
                session.setOnline(true);
                // The same processor becomes visible both here and on the session until the
                // finally block clears them.
                chat = session.stanzaProcessor = protocol;

                metricsManager.setTimeWindow(protocol.lastReceiveTime * 1000L, protocol.expiryTime * 1000L);
                metricsManager.setMetricValue(metricBatch, MetricKey.ATTEMPT, 0, false);
                metricsManager.recordState(metricBatch, metricType, false);
                metricType = null;
                connectionManager.setState(0);
                // Sets bit 0x10 to mark that a session reached online; the finally block then uses
                // scheduled reconnects instead of short sleeps.
                connectionManager.retryCount |= 0x10;

                if (MainController.getInstance().eventListener != null) {
                    AppUtils.logEntry(-3962461376375287589L, new Object[]{});
                    MainController.getInstance().eventListener.setActive(true);
                }

                // If the network dropped during login, the session announces itself unavailable
                // and the loop waits for the next wakeUp.
                if (!session.isNetworkUp()) {
                    AppUtils.logEntry(-7945412392990905488L, new Object[]{});
                    protocol.sendUnavailableAndFlush();
                    shouldWait = true;
                    continue;
                }

                // A changed account id drops this session so the next pass logs in as the new
                // account.
                if (AppUtils.stringsDiffer(LicenseStore.getAccountId(), userId)) {
                    AppUtils.logEntry(3483835615276890371L,
                            new Object[]{});
                    continue;
                }

                ReceiptUtil.clearReceiptState();
                // These calls need chat to be set, which happened just above.
                flushPendingUpdate();
                MainController.getInstance().setReady(true);
                session.checkKeys();

                if (!pendingRefresh) {


                    NotifySession notifySession =
                            session.session;
                    if (notifySession != null) {
                        sendStatus(chat, notifySession.getNotificationId(), notifySession.getEnablerVersion());
                    }


                    chat.requestPrivacyList();
                }

                session.logout();

                if (session.pendingChat != null) {
                    session.handlePending(session.pendingChat);
                    session.pendingChat = null;
                }

                refreshStaleMetadata();
                startPresence();
                requestSyncData();
                registerJid(userId);
                addContactIfMissing(userId);
                session.runPendingRequests();
                AppUtils.logEntry(-5828850021521268833L, new Object[]{});
                metricsManager.recordState(metricBatch, MetricType.RECONNECT, false);
                metricType = MetricType.ONLINE;

                // Read and dispatch stanzas until the connection ends
                while (chat.readAndDispatch()) {
                    queue.waitForCapacity();
                }

                AppUtils.logEntry(7729937073643402074L,
                        new Object[]{});
            } catch (ForcedDisconnectException fde) {
                AppUtils.logEntry(4306356137034987658L, new Object[]{});

                session.resetSession();

                // A forced disconnect resets the session and raises error 353 before the finally
                // block decides how to reconnect.
                session.notifyError(353, "");
            } catch (ServerRejectException sre) {
                AppUtils.logEntry(
                        -4973895167558847908L,
                        new Object[]{sre.getCode()});
                session.resetSession();

            } catch (Throwable th) {
                AppUtils.logEntry(7436557868457164743L,
                        new Object[]{th});
                // IO and protocol errors are only logged. A ConnectionException is unwrapped
                // before reportError, and any other error is reported as is.
                if (th instanceof IOException || th instanceof ProtocolException) {
                    if (th instanceof OutOfMemoryError) {
                        throw new SelfKillException(
                                "Self kill in FunXMPPRunner",
                                false, true);
                    }
                } else if (th instanceof ConnectionException) {
                    final Throwable target =
                            ((ConnectionException) th).getWrappedThrowable();
                    reportError(target);
                } else {
                    reportError(th);
                }
            }
            finally {

                // An online session is recorded with its start moved back by lastReceiveTime
                // seconds, converted to milliseconds.
                if (metricType == MetricType.ONLINE) {
                    long elapsed = protocol.lastReceiveTime * 1000L;
                    metricsManager.recordStateAt(metricBatch, metricType, (metricsManager.now() - elapsed), true);
                } else if (metricType != null) {
                    metricsManager.recordState(metricBatch, metricType, true);
                } else {
                    metricsManager.finishBatch(metricBatch);
                }

                chat = null;
                session.stanzaProcessor = null;
                // Reconnect policy: a forced status update gives state 4 and a wait. A forced
                // re-register schedules a reconnect. With two or more failures, it schedules a
                // reconnect if bit 0x10 is set; below 10 failures it sleeps failureCount × 500 ms
                // (4 failures give 2000 ms) and retries; at 10 or more it schedules a reconnect.
                if (forceStatusUpdate) {
                    connectionManager.setState(4);
                    shouldWait = true;
                } else {
                    connectionManager.setState(3);
                    if (forceReregister) {
                        AppUtils.logEntry(2633933291214644748L,
                                new Object[]{});
                        shouldWait = true;
                        connectionManager.scheduleReconnect();
                    } else if (failureCount > 1) {
                        if ((connectionManager.retryCount & 0x10) == 16) {
                            shouldWait = true;
                            connectionManager.scheduleReconnect();
                        } else if (failureCount < 10) {
                            AppUtils.logEntry(120432621180976585L,
                                    new Object[]{});
                            int waitSec = failureCount * 1000;
                            int delay = waitSec / 2;
                            AppUtils.sleepMs(delay);
                        } else {
                            shouldWait = true;
                            connectionManager.scheduleReconnect();
                        }
                    }
                }

                AppUtils.closeInput(input);
                AppUtils.closeOutput(output);
                AppUtils.closeConnection(socket);
                // Every IQ request still waiting for an answer is removed and failed with -1, so
                // its caller is not left hanging after the disconnect.
                Hashtable pending =
                        protocol.getPendingRequests();
                AppUtils.logEntry(-4831506614757088600L,
                        new Object[]{new StringBuffer().append(pending.size()).toString()});
                Enumeration keys = pending.keys();

                while (keys.hasMoreElements()) {
                    IqResultHandler handler = (IqResultHandler) pending.remove((String) keys.nextElement());
                    // The enumeration is fetched again after each removal instead of iterating a
                    // table that has just changed.
                    keys = pending.keys();
                    if (handler != null) {
                        handler.onError(-1);
                    }
                }
            }
        }
    }

    private static byte[] loadSavedKey() {
        try {
            // Slot 34 holds a Base64 key. When it is empty, a key derived from the device IMEI is
            // used; a store error returns null, which the loop treats as a missing key.
            String stored = PrivacyStore.getString(34);
            if (stored == null || stored.length() == 0) {
                return AppUtils.encodeUtf8(deviceIdentifier(), false);
            }
            return Base64Codec.decode(AppUtils.encodeUtf8(stored, false));
        } catch (RecordStoreException e) {
            AppUtils.logEntry(1009880292800306983L,
                    new Object[]{e});
            return null;
        }
    }

    private static String deviceIdentifier() {
        String imei =
                System.getProperty("com.nokia.mid.imei");
        StringBuffer sb =
                new StringBuffer(imei == null ? "" : imei);
        if (sb.length() == 0) {
            AppUtils.logEntry(-6541868021028666127L,
                    new Object[]{});
            return null;
        }
        // The IMEI is reversed before hashing; a missing or empty IMEI returns null.
        sb = sb.reverse();
        Md5Digest digest =
                new Md5Digest();
        digest.reset();
        byte[] imeiBytes = AppUtils.encodeUtf8(sb.toString(), false);
        digest.update(imeiBytes);
        if (imeiBytes.length == 0) {
            AppUtils.logEntry(-674590657504747645L,
                    new Object[]{});
            return null;
        }
        byte[] hash = digest.digest();
        int len = hash.length;
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // Each byte is shifted into the range 0 to 255 and written in hex without padding. For
            // example, -128 gives "0", 0 gives "80" and 127 gives "ff", so the text length varies.
            int b =
                    hash[i] + 128;
            hex.append(Integer.toString(b, 16));
        }
        return hex.toString();
    }

    public final void flushPendingUpdate() {
        String pendingAccount = LicenseStore.getPendingAccount();
        // Without a pending account nothing happens. Otherwise the manager's retry is cancelled
        // and an UpdateTask is started on the current processor, which must be set.
        if (pendingAccount == null || pendingAccount.length() == 0) return;

        ConnectionManager connMan = ConnectionManager.getInstance();
        connMan.cancelRetry();

        UpdateTask task = new UpdateTask(pendingAccount);
        AppUtils.logEntry(-3963298842721739107L,
                new Object[]{});
        task.start(chat);
    }

    private void refreshStaleMetadata() {
        // Server properties are refetched when the last connect is over 24 hours (86,400,000 ms)
        // old, or when the server reports a protocol version different from the expected one.
        boolean missingMeta = session.lastConnectTime + 86400000L < System.currentTimeMillis();
        boolean versionChanged = chat.protocolVersion != null &&
                chat.protocolVersion.intValue() !=
                        session.expectedProtocol;
        if (missingMeta || versionChanged) {
            chat.getServerProperties();
        }
    }

    private void startPresence() {
        try {
            // A stored token skips the request. A lookup error is logged and also skips it, so the
            // request runs only when no token is known.
            if (LicenseStore.hasStoredToken()) {
                return;
            }
        } catch (Throwable t) {
            AppUtils.logEntry(-5571262540313995699L,
                    new Object[]{t});
            return;
        }
        chat.requestRecoveryToken(new ChallengeListener(this), new StatusListener2(this));
    }

    private void requestSyncData() {
        if (!LicenseStore.isFlag56()) {
            chat.getLists();
        }
        if (!MainController.getInstance().isSyncDone()) {
            chat.getGroups();
        }
    }

    private void registerJid(String userId) {
        if (MainController.getInstance().isSyncDisabled() || !LicenseStore.isFlag6()) {
            return;
        }
        // Asks for the status of the account's own JID, with a timestamp of 0.
        String fullJid = new StringBuffer().append(userId).append('@').append(AppConstants.serverHost).toString();
        AppUtils.logEntry(1698675144041718137L,
                new Object[]{new StringBuffer().append(fullJid).toString()});
        Hashtable jids =
                new Hashtable(2);
        jids.put(fullJid, new Long(0L));
        chat.getStatuses(jids);
    }

    private void addContactIfMissing(String userId) {
        String fullJid = new StringBuffer().append(userId).append('@').append(AppConstants.serverHost).toString();
        // The picture request is skipped when flag 32 is set or the JID is rate-limited.
        if (LicenseStore.isFlag32() || session.isRateLimited(fullJid)) {
            return;
        }
        AppUtils.logEntry(-9051249168767640590L,
                new Object[]{new StringBuffer().append(fullJid).toString()});
        chat.getPicture(fullJid, null, AppConstants.previewLabel);
    }

    /**
     * Repeats the post-login requests on the current processor; any error, including a missing
     * processor, is only logged.
     */
    public final void handleLogin(String userId) {
        try {
            requestSyncData();
            registerJid(userId);
            addContactIfMissing(userId);
            chat.requestPrivacyList();
        } catch (Throwable t) {
            AppUtils.logEntry(-3120122809378879349L,
                    new Object[]{new StringBuffer().append(t).toString()});
        }
    }

    public final void execute() {
        runConnectionLoop();
    }

    /**
     * Returns null when the Handshake constructor throws an IOException.
     */
    public final ConnectionHandler createHandshake(byte[] input, byte[] output) {
        try {
            return new Handshake(input, output);
        } catch (IOException e) {
            AppUtils.logEntry(-173644777399503132L,
                    new Object[]{new StringBuffer().append(e.toString()).toString()});
            return null;
        }
    }

    public final void updateStatus(String status, String message) {
        // A status equal to expectedJid is ignored; otherwise pendingRefresh is cleared and, if a
        // processor is online, the push config is sent and any error is swallowed.
        if (!AppUtils.stringsDiffer(status, expectedJid)) {
            AppUtils.logEntry(-3930078567699841225L,
                    new Object[]{});
            return;
        }
        pendingRefresh = false;
        StanzaProcessor processor =
                chat;
        if (processor != null) {
            try {
                sendStatus(processor, status, message);
            } catch (Throwable t) {
            }
        }
    }

    private static void sendStatus(StanzaProcessor processor, String status, String message) {
        String value;
        String label;
        // An empty or null status sends an empty value labelled "none".
        if (status == null || status.length() == 0) {
            value = "";
            label = "none";
        } else {
            value = status;
            label = AppConstants.nokiaLowerLabel;
        }
        processor.setPushConfig(value, label, message);
    }

    public final void setHostOverride(String s) {
        hostOverride = s;
    }

    /**
     * Sampled by CountingInputStream on every counted read. In legacy mode it comes from the
     * session manager's notify flag; otherwise it comes from MainController when the feature is
     * enabled, and is true when it is not.
     */
    public static boolean isAvailable() {
        if (ConfigUtil.isLegacyMode()) {
            ChatSessionManager mgr =
                    ChatSessionManager.getInstance();
            return mgr.notifyEnabled;
        } else {
            if (ConfigUtil.isFeatureEnabled()) {

                return MainController.getInstance().isAvailable();
            } else {
                return true;
            }
        }
    }

    static long getFlushDelay() {
        return flushDelay;
    }
}
