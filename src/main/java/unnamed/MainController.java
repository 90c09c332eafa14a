package unnamed;

import com.lanvedor.client.test.WhatsAppBG;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The controller of the background MIDlet (WhatsAppBG): one instance, which
 * the parts of the background reach for the state of the connection and of
 * the phone, and to send packets to the foreground MIDlet.
 */
public final class MainController implements ConnectionCallback, SessionEvents, EventListener, GroupListener {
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

    /** The record stores of the background (the index factory the caches open their indexes in). */
    private CdbIndex2 config;

    /** The contacts cache, the message store and the chats of the background. */
    public ContactCache contactCache;
    public MessagingService chatDb;
    public ChatStore chatStore;

    /** The messages waiting for their chat to load, and the groups recently loaded. */
    public OutgoingQueue sessionHandler;
    public ExpiringCache groups;

    /** The keys of the end-to-end sessions; also what the chat connection asks to retry a decryption. */
    public KeyManager keyStore;
    public RetryHandler2 connectionInfo;

    public CapabilityManager capabilityManager;
    public MediaTaskRunner mediaTaskRunner;
    public StoredReceiptStore storedReceipts;
    public MediaCache mediaCache;

    /** The state of the chat connection (ConnectionManager keeps it: up, connecting, down...). */
    public ConnectionManager socket;

    /** The internet access point in use, when the connectivity settings told it; else null. */
    public AccessPoint apnInfo;

    /** The timer of the chat session, for the crash report; null while there is none. */
    public SafeTimer chatSession;

    /** The chat the foreground asked for while the connection was down; its presence is asked after the login. */
    public String pendingChat;

    /** The errors waiting to be shown by the foreground MIDlet (packet 32). */
    private final AckQueue errors = new AckQueue();

    /** When the picture of each jid was last asked for (Long). */
    private final Hashtable pictureRequests = new Hashtable();

    /** The requests waiting for the chat connection. */
    private final Vector pendingRequests = new Vector();

    /** The photo requests running, by request id. */
    private final Hashtable runningRequests = new Hashtable();

    /** When the contact cache was last updated, and when the last sync was asked for. */
    private long lastContactUpdate;
    private long lastSyncRequest;

    /** The failures in a row of end-to-end sends. */
    private int failureCount;

    /** Set once the chat connection logged in and the first sync was done. */
    private boolean ready;
    private boolean syncDone;

    /** The upload state of each chat jid (Long time of the last finished upload). */
    private final Hashtable uploadTimes = new Hashtable();

    /** The media downloads running, by message key. */
    private final Hashtable downloads = new Hashtable();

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
        this.config = new CdbIndex2();
        this.contactCache = new ContactCache(this.config);
        this.chatDb = new MessagingService(null, this.contactCache);
        this.chatStore = new ChatStore(this.ownJid, this.contactCache);
        this.sessionHandler = new OutgoingQueue();
        this.groups = new ExpiringCache();
        this.keyStore = KeyManager.getInstance();
        this.connectionInfo = this.keyStore;
        this.capabilityManager = new CapabilityManager(new CapabilityCache(this.config));
        this.mediaTaskRunner = new MediaTaskRunner();
        this.storedReceipts = new StoredReceiptStore(this.config, this.config.getConfig());
        this.mediaCache = new MediaCache();
        this.socket = ConnectionManager.getInstance();
        this.chatStore.loadAll(this.chatDb);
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

    /** The record index factory of the background, for the crash report. */
    public final CdbIndexFactory2 getSessionHandler() {
        return this.config;
    }

    /** The chat connection logged in (true) or went down. */
    public final synchronized void setReady(boolean ready) {
        this.ready = ready;
        if (ready) {
            this.syncDone = true;
        }
    }

    /** True once the groups were fetched after a login; they are not asked again. */
    public final synchronized boolean isSyncDone() {
        return this.syncDone;
    }

    /** No jids are registered while the chats are restored from a backup. */
    public final boolean isSyncDisabled() {
        return this.chatStore == null || this.chatStore.isRestoring();
    }

    /** True while the connection can be used: logged in and with a network. */
    public final boolean isAvailable() {
        return this.ready && isConnected() && isNetworkUp();
    }

    public final synchronized boolean isNotifyEnabled() {
        return this.indicatorActive;
    }

    /** The network flags for the logs: 1 wireless LAN, 2 no network. */
    public final int getNetworkFlags() {
        return (this.wifiActive ? 1 : 0) | (this.isIdle ? 2 : 0);
    }

    /** Downloads wait while there is no network or the connection is not up. */
    public final boolean shouldDeferDownloads() {
        return !isNetworkUp() || !isConnected();
    }

    public final String getDisplayName(String jid) {
        return this.chatStore.getDisplayName(jid, this.chatDb);
    }

    /** A message came in: stored, put on its chat, and counted on the indicator. */
    public final void deliverMessage(Message msg) {
        this.chatDb.putMessage(msg, null, null);
        this.chatStore.onMessage(msg);
        refreshIndicator();
    }

    /** A notification message: delivered like any, and logged with the sender's name and the count. */
    public final void deliverMessage(Message msg, String name, int count, boolean silent) {
        AppUtils.logEntry(5920394721849512381L, new Object[] { name, new StringBuffer().append(count).toString(), new StringBuffer().append(silent).toString() });
        this.chatDb.putMessage(msg, null, null);
        this.chatStore.onMessage(msg);
    }

    /** Makes a system message of a chat (e.g. a subject change). */
    public final Message createMessage(String jid, String author, String idPrefix, int mediaType, String text, boolean fromMe) {
        Message msg = new Message(jid, text, null);
        msg.author = author;
        msg.mediaType = (byte) mediaType;
        return msg;
    }

    /** A message could not be decrypted: stored as it is, with its state. */
    public final void markFailed(Message msg) {
        this.chatDb.updateStatus(msg, false, null);
    }

    /** Sends again, through the send queue, the stored message the updater is for. */
    public final void sendMessage(MessageMetaUpdater updater) {
        Message msg = this.chatDb.getMessage(updater.getKey(), true);
        if (msg != null) {
            this.sendQueue.enqueueIndividual(updater.applyTo(msg));
        }
    }

    /** The keys of the recipient arrived: the waiting message is sent. */
    public final void resend(MessageMetaUpdater updater) {
        sendMessage(updater);
    }

    /** Uploads of this chat are done with; its upload state is dropped. */
    public final void dropChat(String jid) {
        if (jid != null) {
            this.uploadTimes.remove(jid);
        }
    }

    public final void setUploadState(String jid, boolean done, long time) {
        if (done) {
            this.uploadTimes.put(jid, new Long(time));
        } else {
            this.uploadTimes.remove(jid);
        }
    }

    /** The fanout of the group changed: its cached fanout is no longer valid. */
    public final void invalidateFanout(String jid) {
        this.keyStore.removeSenderKey(jid);
    }

    /** A media download of this message is starting; false when one is already running. */
    public final boolean checkAccess(Message msg) {
        synchronized (this.downloads) {
            if (this.downloads.containsKey(msg.key)) {
                return false;
            }
            this.downloads.put(msg.key, msg);
            return true;
        }
    }

    /** The download of this message ended, well or not. */
    public final void onDownloadDone(Message msg, boolean cancellable) {
        this.downloads.remove(msg.key);
        this.chatDb.updateStatus(msg, false, null);
    }

    public final void cancelDownload(MessageKey key) {
        this.downloads.remove(key);
    }

    /** The scaled media of this message is done with (or failed): no longer counted as running. */
    public final void clearKey(MessageKey key) {
        this.downloads.remove(key);
    }

    /** A batch of stored receipts read back from the receipts file: applied to their messages. */
    public final void addStoredReceipts(Hashtable hash) {
        Enumeration jids = hash.keys();
        while (jids.hasMoreElements()) {
            String jid = (String) jids.nextElement();
            Hashtable byId = (Hashtable) hash.get(jid);
            Enumeration ids = byId.keys();
            while (ids.hasMoreElements()) {
                String id = (String) ids.nextElement();
                MessageReceipts receipts = (MessageReceipts) byId.get(id);
                Message msg = this.chatDb.getMessage(new MessageKey(jid, true, id), false);
                if (msg != null) {
                    this.chatDb.decrementRecipients(msg, this.storedReceipts, receipts, this.storedReceipts.newReceiptTask(msg, receipts));
                }
            }
        }
    }

    /**
     * Sends one batch of a contact sync over the chat connection.
     *
     * @return false when there is no connection or the send failed
     */
    public final boolean sendSync(String mode, int index, boolean last, boolean dropProtected, boolean pinned, boolean readOnly,
            boolean flagged, Vector users, Vector deletions, boolean sendLastRecord) {
        StanzaProcessor processor = this.stanzaProcessor;
        if (processor == null || !isConnected()) {
            return false;
        }
        int syncType = pinned ? 1 : readOnly ? 2 : flagged ? 3 : 0;
        AppUtils.logEntry(-3120917462838807553L, new Object[] { mode, String.valueOf(index), String.valueOf(last), String.valueOf(dropProtected) });
        synchronized (this.lock) {
            this.busy = true;
            try {
                processor.sendSync(mode, index, last, syncType, users, deletions, sendLastRecord);
                this.lastSyncRequest = System.currentTimeMillis();
                return true;
            }
            catch (Throwable e) {
                AppUtils.logEntry(5203857614480017341L, new Object[] { e });
                return false;
            }
            finally {
                this.busy = false;
            }
        }
    }

    /**
     * The chat connection logged in: the messages that waited in the outgoing
     * queue (while the previous session was logged out) go to the send queue.
     */
    public final void logout() {
        setFlushing(true);
        try {
            this.sessionHandler.flushTo(this);
        }
        finally {
            setFlushing(false);
        }
        this.sendQueue.ensureSenderRunning();
    }

    /** Asks the presence of the chat the foreground opened while the connection was down. */
    public final void handlePending(String jid) {
        StanzaProcessor processor = this.stanzaProcessor;
        if (processor != null) {
            processor.subscribePresence(jid);
        }
    }

    /** The server ended the session (another login, or refused): the connection state is dropped. */
    public final void resetSession() {
        setOnline(false);
        synchronized (this) {
            this.ready = false;
            this.syncDone = false;
        }
        this.pictureRequests.clear();
    }

    /** Tells the foreground MIDlet of an error of the connection (the message of the given id). */
    public final void notifyError(int message, String detail) {
        showError(message, detail);
    }

    /** True when the picture of the jid was asked for less than an hour ago; otherwise the ask is noted. */
    public final boolean isRateLimited(String jid) {
        long now = System.currentTimeMillis();
        Long last = (Long) this.pictureRequests.get(jid);
        if (last != null && now - last.longValue() < 3600000L) {
            return true;
        }
        this.pictureRequests.put(jid, new Long(now));
        return false;
    }

    /** An error for the user: queued for the foreground MIDlet, which shows it (packet 32). */
    public final void showError(int message, String detail) {
        String text = detail == null || detail.length() == 0 ? LangResources.getString(message) : new StringBuffer()
                .append(LangResources.getString(message)).append(" (").append(detail).append(')').toString();
        byte[] data = this.errors.startSending(this.errors.enqueue(message, text));
        if (data != null) {
            sendPacket(data, (byte) 32);
        }
    }

    /** A media job of the message failed: the message is marked failed and the user told. */
    public final void showError(MessageKey key, String detail, MessageKey other) {
        Message msg = this.chatDb.getMessage(key, false);
        if (msg != null) {
            msg.setFailed(true);
            this.chatDb.updateStatus(msg, false, null);
        }
        sendNotice(key, detail, other != null ? other.id : null);
    }

    /** Acknowledges to the server the stanza the options are for. */
    public final void setIndicatorActive(DeliveryOptions options, boolean urgent, boolean log) {
        StanzaProcessor processor = this.stanzaProcessor;
        if (log) {
            AppUtils.logEntry(-1495226840290730466L, new Object[] { options.id });
        }
        if (processor != null) {
            synchronized (this.lock) {
                processor.sendAck(options, urgent);
            }
        }
    }

    /** The end-to-end keys could not be stored again and again: the failure is reported. */
    public final void onFailureLimit() {
        this.failureCount++;
        LicenseStore.logFailure(true, "e2e store failures " + this.failureCount, null);
    }

    /** The capabilities of the jid changed: its chat is refreshed in the foreground. */
    public final void notifyJidChanged(String jid, boolean refresh) {
        ChatEntry entry = this.chatStore.getEntry(jid);
        if (entry != null && refresh) {
            sendPacket(AppUtils.encodeUtf8(jid, false), (byte) 47);
        }
    }

    /** The identity key of a contact changed: its sessions are dropped so that new ones are made. */
    public final void onIdentityChanged(String jid) {
        AppUtils.logEntry(-6640121098114405390L, new Object[] { AppUtils.maskJid(jid) });
        notifyJidChanged(jid, true);
    }

    /** The audio pack was downloaded: the alert tones are read from it when played. */
    public static void copyAudioResources() {
        AppUtils.logEntry(3818302437541090627L, new Object[] { AppConstants.alertsDirectory });
    }

    /** A media download is about to start: the chat connection is woken if it waits. */
    public final void prepareSend() {
        ChatConnectionRunner runner = this.chatRunner;
        if (runner != null && !isConnected()) {
            runner.wakeUp();
        }
    }

    /** A download could not start for lack of space: the user is told. */
    public final void notifyLowSpace(String jid, long needed, byte mediaType) {
        AppUtils.logEntry(-2870167066385470286L, new Object[] { AppUtils.maskJid(jid), String.valueOf(needed), String.valueOf(mediaType) });
        showError(25, String.valueOf(needed / 1024L) + " KB");
    }

    /** The server no longer has the media of the message: the download is no longer running. */
    public final void onMediaUnavailable(Message msg) {
        this.downloads.remove(msg.key);
    }

    /** A media download failed for good: the message is stored as failed and the user told. */
    public final void reportFailure(Message msg, byte errorCode, String errorText, boolean cancellable) {
        this.downloads.remove(msg.key);
        if (!cancellable) {
            showError(msg.key, new StringBuffer().append(errorCode).append(' ').append(errorText).toString(), null);
        }
    }

    /** Starts (again) the download of the media of the message. */
    public final void startRequest(Message msg, boolean cancellable) {
        this.downloads.remove(msg.key);
        AppUtils.logEntry(-4152904738110472862L, new Object[] { String.valueOf(msg.key), String.valueOf(cancellable) });
        this.chatDb.updateStatus(msg, false, null);
    }

    /** The contacts were read again: the foreground reloads its lists. */
    public final void refreshAll() {
        this.chatStore.refreshPreviews();
        postTask("contacts refreshed", null);
    }

    /** Tells the foreground MIDlet that the contacts changed (packet 2, the sync state 0: done). */
    public final void postTask(String reason, byte[] data) {
        AppUtils.logEntry(-5330410137417046386L, new Object[] { reason });
        sendPacket(data != null ? data : new byte[] { 0 }, (byte) 2);
    }

    /**
     * How long a contact cache update should wait, in ms, so that they come
     * at most once a minute (or, when woken, once in 10 s).
     */
    public final long queryDelay(boolean wake) {
        long gap = (wake ? 10000L : 60000L) - (System.currentTimeMillis() - this.lastContactUpdate);
        return gap > 0L ? gap : 0L;
    }

    /** The contacts changed: the chats of the changed names are refreshed and the foreground told. */
    public final void updateContactCache(String reason, boolean wake, Vector changes, boolean full, Vector names) {
        this.lastContactUpdate = System.currentTimeMillis();
        for (int i = 0; i < changes.size(); i++) {
            Object jid = changes.elementAt(i);
            if (jid instanceof String) {
                this.contactCache.removeKey((String) jid);
            }
        }
        AppUtils.logEntry(8820170043186911705L, new Object[] { reason, String.valueOf(changes.size()), String.valueOf(names != null ? names.size() : 0), String.valueOf(full) });
        postTask(reason, null);
    }

    /** Runs the request over the chat connection, or keeps it until the connection is up. */
    public final void enqueue(BaseRequest request) {
        StanzaProcessor processor = this.stanzaProcessor;
        if (processor == null || !isConnected()) {
            this.pendingRequests.addElement(request);
            return;
        }
        try {
            request.execute(processor);
        }
        catch (IOException e) {
            AppUtils.logEntry(-6190355413436602375L, new Object[] { e });
            this.pendingRequests.addElement(request);
        }
    }

    /** A file save that failed is tried again. */
    public final void enqueueRequest(FileSaveRequest request) {
        enqueue(request);
    }

    /** A media download ended well: the message gets its file and the foreground is told. */
    public final void onDownloadComplete(MessageKey key, String url, String etag, long size, String hash, int duration, boolean local, String details) {
        Message msg = this.chatDb.getMessage(key, false);
        this.downloads.remove(key);
        if (msg == null) {
            return;
        }
        msg.mediaUrl = url;
        msg.mediaSize = size;
        msg.hash = hash;
        msg.duration = duration;
        this.chatDb.updateStatus(msg, false, null);
        AppUtils.logEntry(2291683357460707164L, new Object[] { String.valueOf(key), etag, details, String.valueOf(local) });
    }

    /** A media transfer failed. */
    public final void onDownloadFailed(MessageKey key, String message, Throwable cause) {
        this.downloads.remove(key);
        AppUtils.logEntry(-8436601853540349370L, new Object[] { String.valueOf(key), message, String.valueOf(cause) });
        sendNotice(key, message, null);
    }

    /** A notice about a message for the user (an upload failed, was refused...). */
    public final void sendNotice(MessageKey key, String text, String detail) {
        AppUtils.logEntry(7409285226613830166L, new Object[] { String.valueOf(key), text, detail });
        byte[] data = this.errors.startSending(this.errors.enqueue(0, text));
        if (data != null) {
            sendPacket(data, (byte) 32);
        }
    }

    /** The message will not be sent: it leaves the outgoing queue and is marked failed. */
    public final void cancelMessage(MessageKey key) {
        this.sessionHandler.removeMessage(key);
        this.downloads.remove(key);
        Message msg = this.chatDb.getMessage(key, false);
        if (msg != null) {
            msg.setFailed(true);
            this.chatDb.updateStatus(msg, false, null);
        }
    }

    /** The photo request with this id has its answer. */
    public final void onRequestDone(int requestId) {
        this.runningRequests.remove(new Integer(requestId));
    }

    /** Sends the read receipt of the message (and of the other ids of the same chat). */
    public final void sendReadReceipt(Message msg, String participant, String[] others) {
        StanzaProcessor processor = this.stanzaProcessor;
        if (processor == null || !isConnected()) {
            return;
        }
        MessageKey key = msg.key;
        if (participant != null) {
            msg.participant = participant;
        }
        synchronized (this.lock) {
            processor.sendReadReceipt(key, participant, others);
        }
    }
}
