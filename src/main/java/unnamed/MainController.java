package unnamed;

import com.lanvedor.client.test.WhatsAppBG;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The controller of the background MIDlet (WhatsAppBG): one instance, which
 * the parts of the background reach for the state of the connection and of
 * the phone, and to send packets to the foreground MIDlet.
 */
public final class MainController implements ConnectionCallback, SessionEvents {
    private static MainController instance = null;

    /** Set while a send to the server is in progress. */
    public boolean busy = false;

    /** Whether the connection to the server is up. */
    private boolean online = false;

    /** The own jid: the account and the server host; null before the registration. */
    public String ownJid;

    /** When the background MIDlet started. */
    public long startTime;

    /** When the chat connection was last set up. */
    public long lastConnectTime;

    /** The protocol version the server spoke at the last login. */
    public int expectedProtocol;

    /** True while the phone has no network (its network name is none). */
    public boolean isIdle;

    /** The network state of each SIM: AppConstants.homeLabel, roamLabel or noneLabel. */
    public String networkName;
    public String networkNameSim2;

    /** True while the phone is on a wireless LAN. */
    public boolean wifiActive;

    /** The messages that arrived while the foreground MIDlet was not open. */
    public int unreadCount;

    /** Set when the settings changed while the SIM changed. */
    public boolean dirty;

    /** The state reported with the metrics (0: online, otherwise the connection state). */
    public int status;

    public final Object lock = new Object();
    public final Object sendLock = new Object();
    public final Object stanzaLock = new Object();
    public boolean sendingFlag;
    public boolean sendingCaps;

    public ChatConnectionRunner chatRunner;
    public StanzaProcessor stanzaProcessor;
    public SendQueue sendQueue;

    /** The notification session in use, the one still starting, and the one of the SIM. */
    public NotifySession notifySession;
    public NotifySession pendingSession;
    public NotifySession session;

    /** The file save waiting for the one before it. */
    public FileSaveRequest pendingSave;

    /** True while the outgoing queue is flushed into the send queue. */
    private boolean flushing;

    /** True while the phone's new-message indicator is on. */
    private boolean indicatorActive;

    /** The link to the foreground MIDlet, null while it is not open. */
    private SocketConnector link;

    public static synchronized MainController getInstance() {
        if (instance == null) {
            instance = new MainController();
        }
        return instance;
    }

    private MainController() {
    }

    /** Sets the background going: the own jid and the queue of stanzas to send. */
    public final void initialize() {
        this.startTime = System.currentTimeMillis();
        if (!LicenseStore.isAccountIdEmpty()) {
            this.ownJid = AppUtils.internString(new StringBuffer().append(LicenseStore.getAccountId())
                    .append('@').append(AppConstants.serverHost).toString());
        }
        this.sendQueue = SendQueue.getInstance();
        AppUtils.logEntry(5473389180563313522L, new Object[] { new StringBuffer().append(this.ownJid != null).toString() });
    }

    /**
     * The background MIDlet is being destroyed: tells the server, over a
     * connection that is up, that the client goes, and closes the link to the
     * foreground MIDlet.
     */
    public final void flushPending() {
        StanzaProcessor processor = this.stanzaProcessor;
        if (processor != null && isConnected()) {
            processor.sendUnavailableAndFlush();
        }
        SocketConnector open = this.link;
        this.link = null;
        if (open != null) {
            open.close();
        }
    }

    /** Records whether the connection to the server is up. */
    public final synchronized void setOnline(boolean online) {
        this.online = online;
        this.status = online ? 0 : 3;
        if (online) {
            this.lastConnectTime = System.currentTimeMillis();
        }
    }

    public final synchronized boolean isConnected() {
        return online;
    }

    public final boolean isBusy() {
        return busy;
    }

    public final StanzaProcessor getStanzaProcessor() {
        return this.stanzaProcessor;
    }

    /** True while there is a network to connect over. */
    public final boolean isNetworkUp() {
        if (this.wifiActive) {
            return true;
        }
        return !AppConstants.noneLabel.equals(this.networkName) || networkNameSim2 != null && !AppConstants.noneLabel.equals(this.networkNameSim2);
    }

    /** True when the phone is registered, so that the chat connection may log in. */
    public final boolean isAccountValid() {
        return LicenseStore.hasAccountId() && LicenseStore.getPlatformCode() == -1;
    }

    /** Sending waits while the outgoing queue is flushed. */
    public final synchronized void setFlushing(boolean flushing) {
        this.flushing = flushing;
    }

    public final synchronized boolean isSendBlocked() {
        return this.flushing;
    }

    /** Turns the phone's new-message indicator on or off; off also clears the count. */
    public final synchronized void setIndicatorActive(boolean active) {
        this.indicatorActive = active;
        if (!active) {
            this.unreadCount = 0;
        }
    }

    /** Counts one more message on the indicator, while it is on. */
    public final synchronized void refreshIndicator() {
        if (this.indicatorActive) {
            this.unreadCount++;
        }
    }

    /**
     * Starts the foreground MIDlet of the suite (MIDlet-1).
     *
     * @param message why, for the log; may be null
     * @param chatJid the chat the launch is for, for the log; may be null
     */
    public final void launchFG(String message, String chatJid) {
        WhatsAppBG midlet = WhatsAppBG.getInstance();
        StringBuffer url = new StringBuffer("localapp://jam/launch?midlet-name=")
                .append(midlet.getAppProperty("MIDlet-Name"))
                .append(";midlet-vendor=").append(midlet.getAppProperty("MIDlet-Vendor"))
                .append(";midlet-n=1");
        AppUtils.logEntry(-4409287411230563216L, new Object[] { message + "", chatJid + "" });
        try {
            midlet.platformRequest(url.toString());
        }
        catch (ConnectionNotFoundException e) {
            AppUtils.logEntry(8350128373591337001L, new Object[] { e });
        }
    }

    /** The language pack changed: reads the strings again. */
    public static void loadStrings() {
        try {
            LangResources.getImageCache().clearIndex();
            LangResources.getImageCache().load("strings", 30000);
            LangResources.getImageCache().load("common", 2000);
        }
        catch (IOException e) {
            AppUtils.logEntry(-1634781208937004212L, new Object[] { e });
        }
    }

    /** One line on the state, for the logs. */
    public final String describeState() {
        return new StringBuffer().append("online=").append(this.online).append(" busy=").append(this.busy)
                .append(" fg=").append(this.link != null).toString();
    }

    /**
     * Sends a packet to the foreground MIDlet; without a link to it the packet
     * is dropped (the foreground reads the stores when it opens).
     */
    public final void sendPacket(byte[] data, byte type) {
        SocketConnector open = this.link;
        if (open == null) {
            AppUtils.logEntryUnflushed(2019348216736412785L, new Object[] { new StringBuffer().append(type).toString() });
            return;
        }
        open.send(data, type);
    }

    /** The foreground MIDlet opened the link (the listener for it hands it over). */
    public final void setLink(SocketConnector link) {
        this.link = link;
        link.start();
    }

    /** A packet from the foreground MIDlet; its handlers come with the parts of the background. */
    public final void dispatchPacket(byte[] data, byte type) {
        AppUtils.logEntryUnflushed(-7004590712405516347L, new Object[] { new StringBuffer().append(type).toString() });
    }

    /** The link to the foreground MIDlet is gone. */
    public final void onNetworkChange(int status) {
        this.link = null;
        AppUtils.logEntry(6664702935281745116L, new Object[] { new StringBuffer().append(status).toString() });
    }
}
