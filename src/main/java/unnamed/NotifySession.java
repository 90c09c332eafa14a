/*
 * Manages one push-notification session from setup to teardown. start3 either checks the enabler
 * through the installer, whose answer arrives in installResult, or connects directly. connect
 * opens and registers the session, and stateChanged reacts to state reports by enabling wake-up
 * and requesting info, or by closing. messageReceived decodes a Base64 payload into a Message,
 * drops duplicates via seenMessages, and hands new messages to MainController while it is not
 * connected. onMessageTime, onSessionStart and onSessionEnd feed SessionStats, whose counters
 * serialize exports. installState is shared by the install path, notifyState and
 * resumeAfterInstall.
 */
package unnamed;

import com.nokia.notifications.NotificationException;
import com.nokia.notifications.NotificationInfo;
import com.nokia.notifications.NotificationMessage;
import com.nokia.notifications.NotificationSession;
import com.nokia.notifications.NotificationSessionFactory;
import com.nokia.notifications.NotificationSessionListener;
import com.nokia.notifications.NotificationState;
import com.nokia.notifications.installer.InstallListener;
import com.nokia.notifications.installer.InstallerFactory;
import com.lanvedor.client.test.WhatsAppBG;

import java.io.ByteArrayInputStream;

/**
 * This class manages a single notification session on the device.
 */
public final class NotifySession implements NotificationSessionListener, InstallListener
{
    private static String APP_ID = "APP_ID_PLACEHOLDER";
    private static String SERVER_HOST = "notifications.service.example";
	
    private NotificationSession session;
    private boolean pending = false;
    private boolean started = false;
    /**
     * Set by disconnect and cleared by connect; a state-0 report while it is set closes and drops
     * the session.
     */
    private boolean closing = false;
    /**
     * Recomputed on every stateChanged; only a successful state-2 report sets it true.
     */
    boolean connected = false;

    private SimChangeHandler simMonitor;
    private final ChatDatabase listener;

    public NotifySession(SimChangeHandler simMonitor, ChatDatabase listener) {
        super();
        this.simMonitor = simMonitor;
        this.listener = listener;
    }

    public void start3() {
        // outside the Asha platform the installer checks the enablers first and reports to installResult
        if (!PlatformDetector.ashaPlatform) {
            AppUtils.log(-1230004127755485996L, new Object[]{new StringBuffer().append(disabled).toString()});

            // The result is delivered later to installResult, which decides whether to connect.
            InstallerFactory.getInstaller().checkNapiEnabler(this, WhatsAppBG.getInstance());
        } else {
            installState = 3;
            enablerVersion = NotificationSessionFactory.getNotificationsEnablerVersion();
            AppUtils.log(-3553169735027988379L, new Object[0]);
            connect();
        }
    }

    /**
     * Values used are 0 to 4. Setting 3 is always followed by connect, 4 is consumed by
     * resumeAfterInstall, and 1 and 2 come only from installResult.
     */
    int installState = 0;

    public void notifyState() {
        if (installState == 0 ||
            installState == 1 ||
            installState == 4) {
            // For states 0, 1 and 4 the controller is sent a one-byte zero payload with type 91;
            // other states send nothing.
            MainController.getInstance().sendPacket(new byte[] { 0 }, (byte) 91);
        }
    }

//  relaunch the foreground after the installer has finished
    public void resumeAfterInstall() {
        // Resetting to 0 means a second call starts no further relaunch thread.
        if (installState == 4) {
            installState = 0;
            RelaunchThread t = new RelaunchThread(this, "relaunch FG after install");
            t.start();
        }
    }

//  start the session after the installer has finished
    public void setInstallState(int state) {
        this.installState = state;
        // Setting 3 connects at once, the same way the installResult success codes do.
        if (installState == 3) {
            enablerVersion = NotificationSessionFactory.getNotificationsEnablerVersion();
            connect();
        }
    }

    private String notificationId;

    public String getNotificationId() {
        return notificationId;
    }

    private String enablerVersion;

    public String getEnablerVersion() {
        return enablerVersion;
    }

    /**
     * Invoked when there is a new notification comes.
     */
    public void messageReceived(NotificationMessage notification) {
        AppUtils.log(475204912922478705L, new Object[]{new StringBuffer().append(notification.getFrom()).toString()});
        // A disabled session logs and drops payloads before parsing them.
        if (disabled) {
            AppUtils.log(752384802567837696L, new Object[0]);
            return;
        }
        String data = notification.getPayload().getData();
        StringBuffer name = new StringBuffer();
        Message m = parseMessage (data, name);
        if (m == null) return;

        MainController cont = MainController.getInstance();

        // check for duplicates
        if (seenMessages.get(m.key) != null) {
            AppUtils.log(2489409958059608264L, new Object[]{new StringBuffer().append(m.key).toString()});
            return;
        }
        seenMessages.put(m.key, m);

        // Delivery happens only while the controller is not connected. firstBlink is true when
        // unreadCount was 0 beforehand, so persistPush(true) runs on the first unread message
        // only.
        if (!cont.isConnected()) {
            boolean firstBlink = cont.unreadCount == 0;
            cont.setIndicatorActive(true);
            cont.deliverMessage(m, name.toString(), messageTally, false);
            cont.refreshIndicator();
            if (firstBlink) {
                listener.persistPush(true);
            }
        }

        AppUtils.log(-1181853048963871462L, new Object[]{new StringBuffer().append(m.key.id).toString()});
    }

    /**
     * Decodes the Base64 payload and reads its attributes into a Message. For subject messages,
     * the subject text is appended to name. Any Throwable makes the result null.
     */
    private Message parseMessage(String b64message, StringBuffer name) {
        byte[] bres = AppUtils.decodeBase64(b64message, true);

        ByteArrayInputStream bin = new ByteArrayInputStream(bres);
        try {
            MessageParser parser = new MessageParser(bin);
            MessageKey key = new MessageKey(
                parser.getAttribute("from"),
                false,
                parser.getAttribute("id"));
            Message m = new Message(key);

            // The id is counted as sent before the remaining attributes are read, so a payload
            // rejected later is still counted.
            stats.onSent(m.key.id); // handle session stats

            AppUtils.log(8587577655718565376L, new Object[]{new StringBuffer().append(m.key.id).toString()});

            m.notifyName = parser.getAttributeOrDefault("name", "");
            m.setText(parser.getAttributeOrDefault("data", ""));
            m.author = parser.getAttributeOrDefault("author", "");
            // "type" has no default; if it is absent, equals throws and the outer catch returns
            // null. Unrecognised types keep whatever mediaType the Message constructor set.
            String mType = parser.getAttribute("type");
            if (mType.equals("text")) {
                m.mediaType = 0;
            } else if (mType.equals("image")) {
                m.mediaType = 1;
            } else if (mType.equals("video")) {
                m.mediaType = 3;
            } else if (mType.equals("audio")) {
                m.mediaType = 2;
            } else if (mType.equals("contact")) {
                m.mediaType = 4;
            } else if (mType.equals("location")) {
                m.mediaType = 5;
            } else if (mType.equals("subject")) {
                String subj = parser.getAttributeOrDefault("data", "");
                // A subject change replaces m with a controller-built message for the same jid and
                // author.
                m = MainController.getInstance().createMessage(key.jid, m.author, AppConstants.nsubPrefix, 56, subj, false);
                name.append(subj);
            }
            // ip override
            String ip = parser.getAttributeOrDefault("ip", "");
            // A non-empty "ip" attribute is passed on as a host override, but only if a chatRunner
            // exists.
            if (ip.length() > 0) {
                if (MainController.getInstance().chatRunner != null) {
                    MainController.getInstance().chatRunner.setHostOverride(ip);
                }
            }
            // message tally
            try {
                // messageTally keeps the largest count seen until onSessionEnd clears it. A
                // non-numeric count is ignored.
                int mCount = Integer.parseInt(parser.getAttributeOrDefault("count", "0"));
                if (mCount > messageTally) messageTally = mCount;

            } catch (Throwable t) {
            }

            return m;
        } catch (Throwable t) {
            AppUtils.log(5102796657534562251L, new Object[]{new StringBuffer().append(t).toString()});
            return null;
        }
    }

    private final ExpiringCache seenMessages = new ExpiringCache();

    /**
     * Forgets the key so a later push with the same key is not treated as a duplicate, then
     * records its timing.
     */
    public void recordMessage(MessageKey key, long timestamp) {
        seenMessages.remove(key);
        onMessageTime(key.id, timestamp);
    }

    final SessionStats stats = new SessionStats();
    private int retryCount = 0;
    private int failCountConnected = 0;

    private int lastFgState;

    private int messageCount;
    private long lastEventTime = 0L;
    private int messageTally = 0;

    /**
     * While disconnected, retryCount rises to MAX_RETRIES_STORE (5), after which each call drops
     * the oldest unmatched received id. While connected, messages stamped before connectTime are
     * counted the same way in failCountConnected. Finally the id goes to onReceived when stale and
     * to onAcked otherwise.
     */
    public void onMessageTime(String id, long msgTime) {
        long ts = System.currentTimeMillis();
        if (!connected) {
            if (retryCount < SessionStats.MAX_RETRIES_STORE)  retryCount++;
            else stats.trimOldest();
        }

        // connected
        else {
            // skip messages timed between the last session start and now
            if (msgTime > lastEventTime && msgTime < ts) {
                AppUtils.log(781175241166791300L, new Object[]{new StringBuffer().append(lastEventTime).toString(), new StringBuffer().append(msgTime).toString()});
                return;
            }
            messageCount++;
            // see if the message came before we connected
            if (msgTime < stats.connectTime) {
                if (failCountConnected < SessionStats.MAX_RETRIES_STORE)  {
                    failCountConnected++;
                }
                else {
                    stats.trimOldest();
                }
            }
        }

        // Latency is measured from stats.installTime, which connect resets through stats.reset.
        long sendLatency = System.currentTimeMillis() - stats.installTime;
        boolean stale = isStale(sendLatency);

        if (stale) stats.onReceived(id);
        else stats.onAcked(id);
    }

    /**
     * When disconnected, records a stale retry. When connected, saves the sends since the previous
     * start into lastFgState and clears the per-session counters.
     */
    public void onSessionStart() {
        long ts = System.currentTimeMillis();
        lastEventTime = ts;
        if (!connected) {
            lastFgState = (-1);
            long sendLatency = ts - stats.installTime;

            boolean stale = isStale(sendLatency);

            if (stale) {
                stats.retries++;
                AppUtils.log(-6989362277204441627L, new Object[]{new StringBuffer().append(sendLatency).toString(), new StringBuffer().append(enablerVersion).toString()});
            }
        } else {
            lastFgState = stats.sinceLast;
            stats.sinceLast = 0;
            messageCount = 0;
        }
    }

    public void onSessionEnd() {
        messageTally = 0;

        // Counts a stale foreground case only when connected, at least one message arrived, no
        // payload was sent since the previous start, and infoReceived did not launch the
        // foreground.
        if (connected && messageCount > 0 && lastFgState == 0 && !fgLaunched) {
            long ts = System.currentTimeMillis();

            long sendLatency = ts - stats.installTime;

            boolean stale = isStale(sendLatency);

            if (stale) {
                AppUtils.log(-1314071903252148882L, new Object[]{new StringBuffer().append(messageCount).toString(), new StringBuffer().append(sendLatency).toString(), new StringBuffer().append(enablerVersion).toString()});
                stats.foregroundCount++;
            }
        }
        fgLaunched = false;

        // if we get another session start do not use this value
        lastEventTime = Long.MAX_VALUE;
    }

    /**
     * Example: with any state-machine flag set, 200000 ms gives true while exactly 180000 ms gives
     * false, because the comparison is strict.
     */
    private static boolean isStale(long sendLatency) {
        MainController cont = MainController.getInstance();
        // stale when the state machine has flags set and more than three minutes have passed
        boolean stale = false;

        if (cont.stateMachine.flags != 0 && sendLatency > 3*60*1000L) {
            stale = true;
        }
        return stale;
    }

    /**
     * Returns null if serialization throws.
     */
    public byte[] serialize() {
        try {
            return stats.toBytes();
        } catch (Throwable t) {
            return null;
        }
    }

    private boolean fgLaunched = false;

    public void stateChanged(NotificationState state) {
        int rv = state.getSessionState();
        int serror = state.getSessionError();
        // Cleared first so that every path except a successful state-2 report ends with
        // disconnectTime stamped below.
        connected = false;

        if (serror != 0) { // error found
            if (PlatformDetector.detectAshaPlatform() && serror == 15) {
                AppUtils.log(-6691758784318505804L, new Object[]{new StringBuffer().append(rv).toString(), new StringBuffer().append(serror).toString()});
            } else {
                AppUtils.log(-7134108341034826234L, new Object[]{new StringBuffer().append(rv).toString(), new StringBuffer().append(serror).toString()});
                logError(serror);
                // Error 16 resets installState to 0 and parks this session as the controller's
                // pendingSession.
                if (serror == 16) {
                    installState = 0;
                    MainController.getInstance().pendingSession = this;
                }
            }
        } else if (rv == 2) {
            AppUtils.log(9154127861969917901L, new Object[0]);
            // detachSession clears pendingSession and reports disabled; a disabled session
            // unregisters instead of waking.
            if (simMonitor.detachSession(this)) {
                AppUtils.log(-8318516084371780417L, new Object[0]);
                disconnect();
                return;
            }
            try {
                session.setWakeUp(true);
                enablerVersion = NotificationSessionFactory.getNotificationsEnablerVersion();
                session.getNotificationInformation();
                connected = true;
                retryCount = 0;
                failCountConnected = 0;

                stats.markConnected();
            } catch (NotificationException ne) {
                AppUtils.log(-6962551069660767776L, new Object[]{new StringBuffer().append(ne.getMessage()).toString()});
                logError(ne.getReason());
                // Reason 2 drops the session, so the started-and-open check in connect no longer
                // blocks a reconnect.
                if (ne.getReason() == 2) {
                    session = null;
                }
            }
        } else if (rv == 0) {
            AppUtils.log(3167424222413844559L, new Object[0]);
            // A state-0 report after disconnect closes the session and releases it.
            if (closing && session != null) {
                AppUtils.log(2903396425227762272L, new Object[0]);
                session.close();
                session = null;
            }
        } else if (rv == 1) {
            AppUtils.log(8135731894271652683L, new Object[0]);
        }
        if (!connected) {
            stats.disconnect();
        }
    }

    public void infoReceived(NotificationInfo info) {
        // Only the first notification id launches the foreground, and only while the controller is
        // not connected; every id is passed to chatRunner together with the enabler version.
        boolean first = notificationId == null;
        notificationId = info.getNotificationId();
        AppUtils.log(-6164052260531658562L, new Object[]{new StringBuffer().append(notificationId).toString(), new StringBuffer().append(first).toString()});
        MainController cont = MainController.getInstance();
        if (cont.chatRunner != null) {
            cont.chatRunner.updateStatus(notificationId, enablerVersion);
        }

        if (first) {
            fgLaunched = true;
            if (!cont.isConnected()) {
                cont.launchFG(LangResources.getString(26), null);
            }
        }
    }

    public boolean disabled = false;

    /**
     * Called by the installer with the result of the enabler check.
     */
    public void installResult(int result) {
        // Codes 1 and 2 connect; 3, 5, 7 and 8 set state 2; 4 sets 1; 6 sets 0; any other code
        // leaves installState unchanged. The controller is notified in every case.
        switch (result) {
            case 1:
            case 2:
                installState = 3;
                enablerVersion = NotificationSessionFactory.getNotificationsEnablerVersion();
                AppUtils.log(523725372992035457L, new Object[0]);
                connect();
                break;
            case 3:
                installState = 2;
                AppUtils.log(-707154968279044044L, new Object[0]);
                break;
            case 4:
                installState = 1;
                AppUtils.log(7097552203921475700L, new Object[0]);
                break;
            case 5:
                installState = 2;
                AppUtils.log(-3686051984159811703L, new Object[0]);
                break;
            case 6:
                installState = 0;
                AppUtils.log(-9123368675310040268L, new Object[0]);
                break;
            case 7:
                installState = 2;
                AppUtils.log(-8541475847785922094L, new Object[0]);
                break;
            case 8:
                installState = 2;
                AppUtils.log(-3045588756338979767L, new Object[0]);
                break;
            default:
                AppUtils.log(-7431407621068421268L, new Object[]{new StringBuffer().append(result).toString()});
                break;
        }
        notifyState();
    }

    private synchronized void connect() {
        // Returns early when already started with an open session; a failed open leaves session
        // null so a later call retries.
        if (started && session != null) return;
        started = true;
        try {
            AppUtils.log(-3180136233071842445L, new Object[]{new StringBuffer().append(enablerVersion).toString()});
            // Resetting stats restarts installTime, the base for all stale-latency checks.
            stats.reset();
            closing = false;

            session = NotificationSessionFactory.openSession(
                WhatsAppBG.getInstance(), SERVER_HOST, APP_ID, this);
            AppUtils.log(-4893952664076061653L, new Object[0]);
            session.registerApplication();
        } catch (NotificationException ne) {
            AppUtils.log(-4944776637070020569L, new Object[]{new StringBuffer().append(ne.toString()).toString()});
            logError(ne.getReason());
            session = null;
        }
    }

    public void disconnect() {
        // Set before unregistering so that a later state-0 report closes the session in
        // stateChanged.
        closing = true;
        try {
            if (session != null) {
                AppUtils.log(-3641162564148888121L, new Object[0]);
                session.unregisterApplication();
            } else {
                AppUtils.log(5983390490962528091L, new Object[0]);
            }
        } catch (NotificationException ne) {
            AppUtils.log(5185259480876821306L, new Object[]{new StringBuffer().append(ne.toString()).toString()});
            logError(ne.getReason());
        }
    }

    /**
     * Known reason codes each get their own log entry; any other code is logged with its value.
     */
    private static void logError(int error) {
        switch (error) {
            case 4:
                AppUtils.log(-2530430296209116296L, new Object[0]);
                break;
            case 6:
                AppUtils.log(-5649861589754334870L, new Object[0]);
                break;
            case 7:
                AppUtils.log(-3788327796103798195L, new Object[0]);
                break;
            case 8:
                AppUtils.log(-8324742757260215073L, new Object[0]);
                break;
            case 10:
                AppUtils.log(3408639177708214892L, new Object[0]);
                break;
            case 11:
                AppUtils.log(8989859400223421838L, new Object[0]);
                break;
            case 12:
                AppUtils.log(-8700252696621283878L, new Object[0]);
                break;
            case 13:
                AppUtils.log(3856808341473562276L, new Object[0]);
                break;
            case 14:
                AppUtils.log(-2938457824762495126L, new Object[0]);
                break;
            case 15:
                AppUtils.log(1179783383995019079L, new Object[0]);
                break;
            case 16:
                AppUtils.log(2227045921248674390L, new Object[0]);
                break;
            case 17:
                AppUtils.log(-8097899703098091935L, new Object[0]);
                break;
            case 18:
                AppUtils.log(4540885702266549427L, new Object[0]);
                break;
            default:
                AppUtils.log(7621375059217314643L, new Object[]{new StringBuffer().append(error).toString()});
                break;
        }
    }
}
