package unnamed;

import com.lanvedor.client.test.WhatsAppBG;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStoreException;

/**
 * The controller of the background MIDlet (WhatsAppBG): one instance, which
 * the parts of the background reach for the state of the connection and of
 * the phone, and to send packets to the foreground MIDlet.
 */
public final class MainController implements ConnectionCallback, SessionEvents, EventListener, GroupListener, MediaHandler {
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
    public SendQueue pendingChecker;
    public ResourceDownloader updateChecker;
    public ActiveListener eventListener;

    /** The notification session in use, and the one last started (kept while the SIM is missing). */
    public NotifySession pendingSession;
    public NotifySession session;
    private SimChangeHandler simChanges;

    /** The file save waiting for the one before it. */
    public FileSaveRequest pendingSave;

    /** True while the outgoing queue is flushed into the send queue. */
    private boolean flushing;

    /** True while the phone's new-message indicator is on. */
    private boolean indicatorActive;

    /** The link to the foreground MIDlet, null while it is not open. */
    private SocketConnector link;

    /** The record stores of the background (the index factory the caches open their indexes in). */
    private CdbIndexFactory config;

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

    /** The chat states (typing, online, last seen) of contacts and groups, told to the foreground. */
    public PresenceManager presenceManager;

    /** Reads the phone book into the contact index; its listener sends the numbers to the server. */
    public ContactSyncer contactSyncer;
    public MediaTaskRunner mediaTaskRunner;
    public StoredReceiptStore storedReceipts;
    public MediaCache mediaCache;

    /** The mode bits of the background (8: the SIM is out). */
    public ModeFlags stateMachine;

    /** The retry receipts sent, until the message came again (the same tracker under both names). */
    public RetryReceipts receipts;
    public RetryReceipts ackTracker;

    /** The messages waiting to be encrypted, and those waiting to be encrypted again after a retry. */
    public MessageQueue preKeyQueue;
    public MessageQueue retryQueue;

    /** The media transfers running (uploads and scalings share it). */
    public TransferTracker transferTracker;
    public TransferTracker pendingUploads;
    public TransferTracker jobQueue;

    /** Holds the chat connection back before it tries again. */
    public RetryScheduler scheduler;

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

    /** The blocked contacts, as the server's blocklist was last read. */
    private final JidSet blocked = new JidSet();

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
    private boolean groupsFetched;

    /** The upload state of each chat jid (Long time of the last finished upload). */
    private final Hashtable uploadTimes = new Hashtable();

    /** Fetches the media of incoming messages. */
    public MediaDownloadManager mediaDownloads;

    /** The media downloads running, by message key. */
    private final Hashtable downloads = new Hashtable();
    /** Own messages whose file is being uploaded, by key (sendOwnMessage, onDownloadComplete). */
    private final Hashtable uploads = new Hashtable();
    /** Own messages whose file went up, by key: their URL, key and thumbnail are not in the store's header (resend). */
    private final Hashtable uploaded = new Hashtable();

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
        FileCache.ensureDirectories();
        refreshOwnJid();
        CryptoUtil.setProvider(CryptoHelper.getInstance()); // the ids and times of the messages made here (a subject change), the uploads' crypto
        AppUtils.mkdir(AppConstants.privateDirectory + "crypto/"); // the serialized group fan-outs (GroupFanoutTask)
        this.sendQueue = SendQueue.getInstance();
        this.pendingChecker = this.sendQueue;
        this.updateChecker = ResourceDownloader.getLangsDownloader();
        this.config = new CdbIndexFactory();
        this.contactCache = new ContactCache(this.config);
        this.chatDb = new MessagingService(null, this.contactCache);
        this.mediaDownloads = new MediaDownloadManager(this.config, this.chatDb);
        this.chatStore = new ChatStore(this.ownJid, this.contactCache);
        this.sessionHandler = new OutgoingQueue();
        this.groups = new ExpiringCache();
        this.keyStore = KeyManager.getInstance();
        this.connectionInfo = this.keyStore;
        this.capabilityManager = new CapabilityManager(new CapabilityCache(this.config));
        loadStrings(); // the notices the background sends (a photo that cannot be prepared, a file not sent) are in the strings
        this.mediaTaskRunner = new MediaTaskRunner();
        this.storedReceipts = new StoredReceiptStore(this.config, this.config.getConfig());
        this.mediaCache = new MediaCache();
        this.stateMachine = new ModeFlags();
        this.receipts = new RetryReceipts();
        this.ackTracker = this.receipts;
        this.preKeyQueue = new MessageQueue();
        this.retryQueue = new MessageQueue();
        this.transferTracker = new TransferTracker();
        this.pendingUploads = this.transferTracker;
        this.jobQueue = this.transferTracker;
        this.scheduler = new RetryScheduler();
        this.socket = ConnectionManager.getInstance();
        this.presenceManager = new PresenceManager();
        this.chatStore.loadAll(this.chatDb);
        (this.simChanges = new SimChangeHandler(this, this.chatDb)).start();
        this.contactCache.start();
        this.contactSyncer = new ContactSyncer(new SyncRelay(this), this.contactCache);
        this.contactSyncer.begin();
        if (DeviceConfig.useStreamTransport()) {
            new ForegroundListener(this).start();
        }
        startChatRunner();
        AppUtils.logEntry(5473389180563313522L, new Object[] { new StringBuffer().append(this.ownJid != null).toString() });
    }

    /** The own jid from the account, once the phone is registered. */
    private void refreshOwnJid() {
        if (!LicenseStore.isAccountIdEmpty()) {
            this.ownJid = AppUtils.internString(new StringBuffer().append(LicenseStore.getAccountId())
                    .append('@').append(AppConstants.serverHost).toString());
        }
    }

    /** Starts the chat connection, once the phone is registered (again). */
    private synchronized void startChatRunner() {
        if (this.chatRunner == null && isAccountValid()) {
            this.chatRunner = new ChatConnectionRunner(this, this.chatDb);
            this.chatRunner.start();
        }
        if (this.chatRunner != null) {
            this.chatRunner.wakeUp(); // also the runner that waits since the account ended: registered again, it logs in
        }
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
        SocketConnector old = this.link;
        this.link = link;
        if (old != null) {
            old.close();
        }
        link.start();
        sendPacket(new byte[] { (byte) ConnectionManager.getInstance().state }, (byte) 17);
        sendPacket(new byte[0], (byte) 118); // the foreground may open its indexes (FlushTask)
        sendBlocklist();
        if (this.ready) {
            enablePresence(null); // the foreground is open: online for the contacts
        }
    }

    /**
     * A packet from the foreground MIDlet, by its type: 18 a setting it changed in the shared
     * store, 73 and 15 the registration is done (the chat connection starts), 86 the wait for the
     * registration SMS (SessionTimer), 11 a message written (stored and sent; a file is first
     * uploaded), 60 a message's media to fetch now, 4 the user's chat
     * state in a chat (typing, or in the chat: the contact's presence is asked for), 5 the flags of
     * a chat (a chat that was read: its read receipts go out), 83 a number to check against the
     * account (NumberCheckRequest), 75 delete the account (LocaleRequest, with the reason given, if
     * any), 21 a support request (SupportInfoSender), 123-125 the identity keys and capabilities
     * the security code screen asks for, 14 the contacts read again and synced, 28 synced again, 29
     * the blocklist, 76 statuses and photos to ask for, 25 the chat open (its presence is asked
     * for), 43 a group or broadcast list it made (NewGroupRequest), 71 a full-size photo to fetch (answered
     * with 71 once stored), 45, 46, 49, 107, 109 and 124
     * (for a group) the requests of its group screen (GroupRequests); the others are logged.
     */
    public final void dispatchPacket(byte[] data, byte type) {
        AppUtils.logEntryUnflushed(-7004590712405516347L, new Object[] { new StringBuffer().append(type).toString() });
        try {
            switch (type) {
                case 18:
                    PrivacyStore.delete(data);
                    if ((data[0] | data[1] | data[2] | data[3]) == 0 && this.stanzaProcessor != null && isConnected()) {
                        // the user's name (setting 0) changed: the contacts see it with our presence
                        this.stanzaProcessor.updatePushName(LicenseStore.getLicenseKey());
                    }
                    break;
                case 15: // registered again: the server has none of our keys, they go up again at the login
                    this.keyStore.onNotFound();
                case 73:
                    refreshOwnJid();
                    startChatRunner();
                    this.simChanges.onSimStateChanged(); // registered now: the notification session starts as for a SIM put in
                    break;
                case 119: // the foreground's answer to an index swap (AbstractIndex.hasLock)
                    this.config.writeRecordBytes(data);
                    break;
                case 86:
                    SessionTimer.onRequest(data);
                    break;
                case 11:
                    sendOwnMessage(EntryReader.messageFromBytes(data));
                    break;
                case 60: // the chat screen opens a message's media that is not on the phone yet
                    this.mediaDownloads.fetch(EntryReader.messageFromBytes(data).key);
                    break;
                case 4: {
                    PresenceRequest state = EntryReader.pendingTaskFromBytes(data);
                    this.presenceManager.sendPresence(state.jid); // a followed presence is told the chat again, else asked for
                    this.presenceManager.addState(state.jid);
                    this.presenceManager.sendChatState(state.jid, state.kind, null);
                    break;
                }
                case 5:
                    markRead(EntryReader.sessionFromBytes(data));
                    break;
                case 83:
                    enqueue(new NumberCheckRequest(data));
                    break;
                case 75:
                    enqueue(new LocaleRequest(data.length == 1 && data[0] == 0 ? null : AppUtils.decodeUtf8(data, false)));
                    break;
                case 125:
                    // the security code screen: our identity key, then (123) the contact's
                    sendPacket(EntryReader.blobToBytes(this.ownJid, this.keyStore.getIdentityKey("self")), (byte) 123);
                    break;
                case 123:
                    sendPacket(EntryReader.blobToBytes(new String(data), this.keyStore.getIdentityKey(new String(data))), (byte) 123);
                    break;
                case 124: // a contact's or group's capabilities (the security code screen, the group's screen), a group's info too
                    if (ChatEntry.isGroupJid(new String(data))) {
                        GroupRequests.dispatch(this, data, type);
                    }
                    sendPacket(EntryReader.capsToBytes(new String(data), this.capabilityManager.getCaps(new String(data)).caps), (byte) 124);
                    break;
                case 21: // a support request of SupportScreen: e-mail (length first), text, mode
                    int emailLength = AppUtils.readInt(data, 0);
                    SupportInfoSender.sendSupportInfo(AppUtils.decodeUtf8Range(data, 4, emailLength, false),
                            AppUtils.decodeUtf8Range(data, 4 + emailLength, data.length - 8 - emailLength, false),
                            AppUtils.readInt(data, data.length - 4), true);
                    break;
                case 14:
                    this.contactSyncer.requestSync(false, true, false);
                    break;
                case 28:
                    new SyncRelay(this).onMessage(true, (byte) 0, null);
                    break;
                case 29:
                    setBlockList(data);
                    break;
                case 76:
                    requestProfiles(data);
                    break;
                case 25: // also: a message came in while its chat is not on screen (none: the user is back on the chats)
                    setIndicatorActive(data.length > 0 && data[0] != 0);
                    refreshIndicator();
                    openChat(data);
                    break;
                case 78: { // a chat's history is cleared (ClearHistoryAction): its messages go, the foreground is told
                    String jid = AppUtils.decodeUtf8(data, false);
                    this.chatDb.truncate(jid, null);
                    this.chatStore.createFromJid(jid);
                    sendPacket(data, (byte) 78);
                    break;
                }
                case 79: { // a chat muted until the time given, 0 unmuted (MuteMenu): kept with the chat's info
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    ChatEntry entry = this.chatStore.getEntry(AppUtils.readNullableUTF(in));
                    if (entry != null) {
                        entry.info.muteExpiryMillis = in.readLong();
                        this.chatDb.putExtendedGroupInfo(entry.jid, entry.info);
                    }
                    break;
                }
                case 30: // the network usage counts, for the account screens
                    sendPacket(ConnectionManager.getInstance().settings.toByteArray(), (byte) 30);
                    break;
                case 31: // the network usage counts start again (StatsForm's Reset)
                    UsageStats.reset();
                    break;
                case 105: { // Archive all chats (the cut-off time) or, with no time, bring them back (RecordMaintenance)
                    Enumeration chats = this.chatStore.entries();
                    while (chats.hasMoreElements()) {
                        ChatEntry entry = (ChatEntry) chats.nextElement();
                        if (data.length > 0) {
                            RecordMaintenance.buildFlagged(entry);
                        } else {
                            RecordMaintenance.buildUnflagged(entry);
                        }
                    }
                    // kept: the chats silent since this time are read archived (ChatStore.loadEntry)
                    PrivacyStore.setLong(40, data.length > 0 ? AppUtils.readLong(data, 0) : 0L);
                    break;
                }
                case 70: // the status text, set on the server
                    enqueue(new StatusTextRequest(AppUtils.decodeUtf8(data, false)));
                    break;
                case 96: // the privacy settings the foreground stored (60-62) go to the server
                    enqueue(new SettingsRequest());
                    break;
                case 97: // the privacy settings are asked from the server
                    enqueue(new StopRequest());
                    break;
                case 47: { // a photo for the user or a group (SettingsMenuForm, GroupChatScreen): cut, scaled and set; none removes it
                    Contact2 photo = GetGroupInfoTask.readPhoto(data);
                    photo.localPath = photo.mediaPath;
                    photo.isLocal = photo.mediaPath != null;
                    photo.mediaPath = null;
                    if (photo.isLocal) {
                        PhotoLoader.request(photo, this.chatDb);
                    } else {
                        enqueue(new FileSaveRequest(photo, this.chatDb));
                    }
                    break;
                }
                case 43:
                    NewGroupRequest.send(this, AppUtils.decodeUtf8(data, false));
                    break;
                case 71: // the full-size photo of a jid that the photo screen asks for (ImagePreviewScreen)
                    if (this.stanzaProcessor != null) {
                        this.stanzaProcessor.getPicture(AppUtils.decodeUtf8(data, false), null, AppConstants.imageLabel);
                    }
                    break;
                case 45:
                case 46:
                case 49:
                case 107:
                case 109:
                    GroupRequests.dispatch(this, data, type);
                    break;
                case 100:
                    (data[0] == 0 ? ResourceDownloader.getLangsDownloader() : data[0] == 2 ? ResourceDownloader.getImagesDownloader()
                            : ResourceDownloader.getAudioDownloader()).checkForUpdates(true);
                    break;
            }
        } catch (Throwable e) {
            // the store is read again when the setting is next used
            AppUtils.logEntry(-1510977458398617519L, new Object[] { new StringBuffer().append(type).toString(), e });
        }
    }

    /** The foreground changed the blocklist (a JidSet): the server gets all of it and is asked for it again. */
    private void setBlockList(byte[] data) {
        StanzaProcessor processor = this.stanzaProcessor;
        if (processor == null || !isConnected()) {
            return;
        }
        JidSet list = new JidSet();
        list.load(data, false);
        processor.setBlockList(list.getEntries(), null, null, null);
        processor.requestPrivacyList();
    }

    /**
     * The foreground's batch of requests (PhotoRequestQueue): the statuses
     * (flag 2) and the photos (flag 1) are asked of the server; the batch is
     * answered at once (packet 76), the results come as they arrive.
     */
    private void requestProfiles(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int count = in.readInt();
        Hashtable statuses = new Hashtable();
        StanzaProcessor processor = this.stanzaProcessor;
        for (int i = 0; i < count; i++) {
            PhotoRequest request = PhotoRequest.read(in);
            if (processor == null || !isConnected()) {
                continue;
            }
            if ((request.flags & 2) != 0) {
                statuses.put(request.key, new Long(request.time));
            }
            if ((request.flags & 1) != 0 && !isRateLimited(request.key)) {
                processor.getPicture(request.key, null, AppConstants.previewLabel);
            }
        }
        if (!statuses.isEmpty()) {
            processor.getStatuses(statuses);
        }
        sendPacket(new byte[0], (byte) 76);
    }

    /** The foreground opened a chat (PresenceUpdate): the contact's presence is asked for and followed. */
    private void openChat(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (!in.readBoolean()) {
            return;
        }
        String jid = in.readUTF();
        if (this.stanzaProcessor == null || !isConnected()) {
            this.pendingChat = jid;
            return;
        }
        this.presenceManager.sendPresence(jid);
        this.presenceManager.addState(jid);
    }

    /** The link to the foreground MIDlet is gone. */
    public final void onNetworkChange(int status) {
        this.link = null;
        StanzaProcessor processor = this.stanzaProcessor;
        if (processor != null && isConnected()) {
            processor.sendUnavailable(); // the user left the program: no longer online for the contacts
        }
        AppUtils.logEntry(6664702935281745116L, new Object[] { new StringBuffer().append(status).toString() });
    }

    /** The record index factory of the background, for the crash report. */
    public final CdbIndexFactory2 getSessionHandler() {
        return this.config;
    }

    /** The chat connection logged in (true) or went down: the send queue goes on or waits. */
    public final void setReady(boolean ready) {
        boolean firstLogin;
        synchronized (this) {
            this.ready = ready;
            firstLogin = ready && !this.syncDone;
            if (ready) {
                this.syncDone = true;
            }
        }
        if (firstLogin) {
            this.contactSyncer.requestSync(false, true, false);
        }
        if (ready && this.link != null) {
            enablePresence(null); // the foreground is open: online for the contacts
        }
        this.sendQueue.setPaused(!ready);
        if (ready) {
            SupportInfoSender.resendSavedLog(); // a support request that could not go (kept in cs_fields)
        }
    }

    /** True once the groups were fetched after a login; they are not asked again. */
    public final synchronized boolean isSyncDone() {
        return this.groupsFetched;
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

    /** A message came in: stored unread, put on its chat, handed to the foreground and counted on the indicator; its media fetched as the settings allow. */
    public final void deliverMessage(Message msg) {
        if (!msg.key.fromMe) {
            msg.flags |= 0x80;
        }
        // once stored, its delivery receipt goes out (AckTask), which also takes it off the server's queue
        this.chatDb.putMessage(msg, null, msg.key.fromMe ? null : this.storedReceipts.createSendTask(msg, null, null, msg.key.jid, msg.timestamp));
        this.chatStore.onMessage(msg);
        tellForeground(msg, (byte) 10);
        if (msg.mediaUrl != null) {
            this.mediaDownloads.enqueue(msg);
        }
        refreshIndicator();
    }

    /** A message the user wrote in the foreground: stored, put on its chat and sent. */
    private void sendOwnMessage(Message msg) {
        boolean upload = EncryptionPolicy.hasMedia(msg) && msg.mediaUrl == null && msg.fileName != null;
        if (upload) {
            MediaInfo picked = new MediaInfo();
            picked.localPath = msg.fileName;
            msg.mediaInfo = picked;
        }
        this.chatDb.putMessage(msg, null, null);
        this.chatStore.onMessage(msg);
        tellForeground(msg, (byte) 11);
        ConnectionManager.getInstance().settings.recordSend(msg);
        if (!upload) {
            encryptAndSend(msg);
            return;
        }
        // a file of the phone: a photo is scaled first (ScaleTask), then encrypted and uploaded
        // (EncryptedMediaMessage); the message goes out at onDownloadComplete with the file's URL
        EncryptedMediaMessage job = new EncryptedMediaMessage(msg, null, true, null, this.chatDb);
        job.fileInfo.url = msg.fileName;
        this.uploads.put(msg.key, msg);
        if (msg.mediaType == 1) {
            new ScaleTask(msg.fileName, job, this.chatDb).start();
        } else {
            job.startProcessing(false);
        }
    }

    /** Packet 10 (a message came in) or 11 (an own message, or its new state) to the foreground. */
    final void tellForeground(Message msg, byte type) {
        try {
            sendPacket(MessageCodec.messageToBytes(msg), type);
        }
        catch (IOException e) {
            AppUtils.logEntry(-2291748103374528113L, new Object[] { e });
        }
    }

    /**
     * The foreground set the flags of a chat, at its last message: a chat
     * that is no longer unread sends the read receipts of its unread messages.
     */
    private void markRead(ClassInfoStream chat) {
        ChatEntry entry = this.chatStore.getEntry(chat.key.jid);
        int unread = entry != null ? entry.getUnreadCount() : 0;
        this.chatStore.updateEntryFlags(chat.key, chat.unreadCount);
        Message last;
        if (unread != 0 && (chat.unreadCount & 0x80) == 0 && !chat.key.fromMe
                && (last = this.chatDb.getMessage(chat.key, false)) != null) {
            last.flags = chat.unreadCount; // kept read after a restart
            this.chatDb.updateStatus(last, false, false, false, null, null);
            Vector list = new Vector();
            list.addElement(last);
            ReceiptUtil.sendPendingReceipts(list, unread, this.chatDb);
        }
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
        msg.key = new MessageKey(jid, fromMe, msg.key.id); // the author's, not ours: not sent again as unsent
        msg.author = author;
        msg.mediaType = (byte) mediaType;
        return msg;
    }

    /** A message could not be decrypted: stored as it is, with its state. */
    public final void markFailed(Message msg) {
        this.chatDb.updateStatus(msg, false, null);
    }

    /** Sends again the stored message the updater is for: encrypted anew (its cipher was not kept), then through the send queue. */
    public final void sendMessage(MessageMetaUpdater updater) {
        Message msg = this.chatDb.getMessage(updater.getKey(), true);
        if (msg != null) {
            encryptAndSend(updater.applyTo(msg));
        }
    }

    /**
     * A message to send: encrypted for its recipient first (KeyManager's pre-key task: a
     * MessageEncryptTask, or a GroupFanoutTask for a group), which then hands it to the send queue.
     */
    public final void encryptAndSend(Message msg) {
        this.preKeyQueue.add(msg);
        this.keyStore.updatePreKeyTasks(true);
    }

    /** The keys of the recipient arrived: the waiting message is sent. */
    public final void resend(MessageMetaUpdater updater) {
        Message msg = (Message) this.uploaded.remove(updater.getKey());
        if (msg == null) {
            msg = this.chatDb.getMessage(updater.getKey(), true);
        }
        if (msg != null) {
            encryptAndSend(updater.applyTo(msg));
        }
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
        int syncType = pinned ? 1 : readOnly ? 2 : flagged ? 3 : dropProtected ? 0 : 4;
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
            this.groupsFetched = false;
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

    /**
     * After each login, the end-to-end keys: made and uploaded while missing, else any not yet
     * sent uploaded and the signed pre-key rotated when due.
     */
    public final void checkKeys() {
        if (this.keyStore.isRetryEnabled()) {
            this.keyStore.generateKeys();
        } else {
            this.keyStore.sendPreKeys();
            this.keyStore.checkRotateSignedPreKey();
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
            sendPacket(AppUtils.encodeUtf8(new StringBuffer().append('\u0001').append(jid).toString(), false), (byte) 47);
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

    /**
     * Contacts of the phone book changed (the records in changes) or numbers
     * went (names: the jids they had): a sync of them (FileLoadTask) asks the
     * server, and its end tells the foreground.
     */
    public final void updateContactCache(String reason, boolean wake, Vector changes, boolean full, Vector names) {
        this.lastContactUpdate = System.currentTimeMillis();
        AppUtils.logEntry(8820170043186911705L, new Object[] { reason, String.valueOf(changes.size()), String.valueOf(names != null ? names.size() : 0), String.valueOf(full) });
        new FileLoadTask(new SyncRelay(this), this.contactCache, null, full, changes, false, names).start();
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

    /** Runs the requests kept while there was no connection, now that it is up. */
    public final void runPendingRequests() {
        Vector pending;
        synchronized (this.pendingRequests) {
            pending = new Vector(this.pendingRequests.size());
            for (int i = 0; i < this.pendingRequests.size(); i++) {
                pending.addElement(this.pendingRequests.elementAt(i));
            }
            this.pendingRequests.removeAllElements();
        }
        for (int i = 0; i < pending.size(); i++) {
            enqueue((BaseRequest) pending.elementAt(i));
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
        Message sent = (Message) this.uploads.remove(key);
        if (msg == null) {
            return;
        }
        if (sent != null) {
            // an own upload: the server's URL, the plain file's length and the key the file was encrypted with
            url = etag;
            size = sent.decryptedLength;
            msg.mediaKey = new String(Base64Codec.encode(MediaTaskRunner.getMediaKey(key.id)));
            MediaInfo media = (MediaInfo) msg.mediaInfo;
            if (msg.mediaType == 1 && media != null && media.fileIndex > 0) {
                // the thumbnail goes with the photo: the last one ScaleTask made (CopyBackupTask)
                msg.setData(AppUtils.readFileBytes(FileCache.resolveThumbPath(key, media.fileIndex, true)));
            }
        }
        msg.mediaUrl = url;
        msg.mediaSize = size;
        msg.hash = hash;
        msg.duration = duration;
        this.chatDb.updateStatus(msg, false, null);
        AppUtils.logEntry(2291683357460707164L, new Object[] { String.valueOf(key), etag, details, String.valueOf(local) });
        if (sent != null) {
            this.uploaded.put(key, msg);
            encryptAndSend(msg);
        }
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
        if (processor == null || !isConnected() || !LicenseStore.isNotificationsOn()) { // Privacy: read receipts Off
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

    /* The events of the chat connection (EventListener). */

    /** Sends a list of strings to the foreground MIDlet. */
    private void sendStrings(Vector list, byte type) {
        try {
            sendPacket(EntryReader.stringListToBytes(list), type);
        }
        catch (IOException e) {
            AppUtils.logEntry(-2291748103374528113L, new Object[] { e });
        }
    }

    /** A group and its members, as a list for the foreground. */
    private static Vector groupList(String group, Enumeration members) {
        Vector list = new Vector();
        list.addElement(group);
        while (members.hasMoreElements()) {
            list.addElement(members.nextElement());
        }
        return list;
    }

    /** The receipts of the own messages with these ids: their state becomes the given one. */
    private void applyReceipts(DeliveryOptions options, String[] ids, int status, long time) {
        for (int i = 0; i < ids.length; i++) {
            Message msg = this.chatDb.getMessage(new MessageKey(options.from, true, ids[i]), false);
            if (msg != null && msg.recipientCount > 0) {
                // a group's message: its state moves once every recipient's receipt came (DecrementRecipientCountTask)
                MessageReceipts receipts = new MessageReceipts(this.storedReceipts);
                receipts.addReceipt((byte) (status == 5 ? 1 : status == 13 ? 2 : 3), options.participant, time);
                this.chatDb.decrementRecipients(msg, this.storedReceipts, receipts, this.storedReceipts.newReceiptTask(msg, receipts));
            } else if (msg != null && Log.compareLevels(msg.status, status) < 0) {
                msg.status = status;
                this.chatDb.updateStatus(msg, false, null);
                tellForeground(msg, (byte) 11);
            }
        }
        setIndicatorActive(options, true, false); // the receipt is acked: the server keeps it no longer
    }

    /** Sets the state of one own message. */
    private void applyStatus(MessageKey key, int status, int count) {
        Message msg = this.chatDb.getMessage(key, false);
        if (msg != null && Log.compareLevels(msg.status, status) < 0) {
            msg.status = status;
            if (count > 0) { // the server's ack of a group's message counts its recipients, the receipts still to come
                msg.recipientCount = msg.pendingDelivered = msg.pendingRead = msg.pendingPlayed = count;
            }
            this.chatDb.updateStatus(msg, false, null);
            tellForeground(msg, (byte) 11);
        }
    }

    public final void onMessage(Message message) {
        ConnectionManager.getInstance().settings.recordLoad(message);
        if (message.getMediaVersion() != 0) {
            // decrypted first (KeyManager's retry task), which then delivers it
            this.retryQueue.add(message);
            this.keyStore.updatePreKeyTasks(false);
            return;
        }
        deliverMessage(message);
    }

    public final void onMessageReceived(MessageKey key, String participant, String phash, int count) {
        this.sessionHandler.removeMessage(key);
        applyStatus(key, 4, count);
    }

    public final void onMessageError(MessageKey key, String participant, int code, String phash) {
        AppUtils.logEntry(6181936416522460717L, new Object[] { String.valueOf(key), participant, String.valueOf(code) });
        Message msg = this.chatDb.getMessage(key, false);
        if (msg != null) {
            msg.setFailed(true);
            this.chatDb.updateStatus(msg, false, null);
        }
    }

    public final void onDelivered(DeliveryOptions options, String[] ids, long time) {
        applyReceipts(options, ids, 5, time);
    }

    public final void onPlayed(DeliveryOptions options, String[] ids, long time) {
        applyReceipts(options, ids, 8, time);
    }

    public final void onRead(DeliveryOptions options, String[] ids, long time) {
        applyReceipts(options, ids, 13, time);
    }

    public final void onMessagePlayed(MessageKey key) {
        applyStatus(key, 8, 0);
    }

    public final void onServerError(DeliveryOptions options, String[] ids) {
        for (int i = 0; i < ids.length; i++) {
            cancelMessage(new MessageKey(options.from, true, ids[i]));
        }
    }

    public final void onMessageRead(MessageKey key) {
        applyStatus(key, 13, 0);
    }

    /** A contact's status came: written in the contact cache, which the foreground reads again (packet 72). */
    public final void onStatusUpdate(String jid, long time, String status) {
        this.contactCache.resume();
        try {
            this.contactCache.putRange(jid, System.currentTimeMillis(), time, status);
        } finally {
            this.contactCache.pause();
        }
        sendPacket(AppUtils.encodeUtf8(jid, false), (byte) 72);
    }

    public final void onStatusDenied(String jid) {
        this.contactCache.removeKey(jid);
    }

    public final void onStatusFailed(String jid) {
        AppUtils.logEntry(-7433284129760353346L, new Object[] { AppUtils.maskJid(jid) });
    }

    public final void onStatusComplete(Integer error) {
        sendPacket(new byte[] { (byte) (error == null ? 1 : 0) }, (byte) 21);
    }

    public final void onStatusSet(DeliveryOptions options, String jid, long time, String status) {
        onStatusUpdate(jid, time, status); // as a status asked for: written, the foreground told (72)
        setIndicatorActive(options, true, false);
    }

    public final void onStatusDeleted(DeliveryOptions options, String jid) {
        this.contactCache.removeKey(jid);
    }

    public final void onPing(long time) {
        byte[] data = new byte[8];
        AppUtils.writeLong(data, time, 0);
        sendPacket(data, (byte) 24);
    }

    public final void setServerTime(long time) {
        AppUtils.logEntry(2749416005934620291L, new Object[] { String.valueOf(time - System.currentTimeMillis() / 1000L) });
    }

    public final void onUnsubscribed(String jid) {
        this.contactCache.removeKey(jid);
    }

    /** A contact went (state 2, offline, with its last seen time) or came (1, online): kept and told to the foreground (PresenceManager). */
    public final void onLastSeen(String jid, long time) {
        this.contactCache.putRange(jid, System.currentTimeMillis(), time, null);
        this.presenceManager.updatePresence(jid, 2, time);
    }

    public final void onAvailable(String jid) {
        this.contactCache.putRange(jid, System.currentTimeMillis(), System.currentTimeMillis() / 1000L, null);
        this.presenceManager.updatePresence(jid, 1, 0L);
    }

    public final void onStreamDebug(String address) {
        AppUtils.logEntry(4128700133957640470L, new Object[] { address });
    }

    public final void onComposing(String jid, String participant, String media) {
        AppUtils.logEntryUnflushed(-1183326373425071186L, new Object[] { AppUtils.maskJid(jid), media });
        chatStateOf(jid, participant, "audio".equals(media) ? 3 : 0);
    }

    public final void onPaused(String jid, String participant) {
        AppUtils.logEntryUnflushed(4437015962367093577L, new Object[] { AppUtils.maskJid(jid) });
        chatStateOf(jid, participant, 1);
    }

    /** A contact types (0), records (3) or stopped (1): in a group as one of its members. */
    private void chatStateOf(String jid, String participant, int state) {
        if (participant != null && ChatEntry.isGroupJid(jid)) {
            this.presenceManager.updateGroupMember(jid, participant, state);
        } else if (this.presenceManager.hasState(jid)) { // only a followed presence is kept (dispatchPacket 4)
            this.presenceManager.updatePresence(jid, state, 0L);
        }
    }

    public final void enablePresence(String id) {
        StanzaProcessor processor = this.stanzaProcessor;
        if (processor != null) {
            processor.sendAvailable();
        }
    }

    public final void onBlocklistStart() {
        AppUtils.logEntry(-3375236510548102467L, new Object[0]);
        this.blocked.clearEntries();
    }

    /** The blocklist was read: the foreground gets it. */
    public final void onBlocklistEnd() {
        AppUtils.logEntry(1872315541690047722L, new Object[0]);
        sendBlocklist();
    }

    /** Sends the blocklist to the foreground (packet 29). */
    private void sendBlocklist() {
        try {
            sendPacket(this.blocked.toBytes(), (byte) 29);
        } catch (IOException e) {
            AppUtils.logEntry(1872315541690047722L, new Object[] { e });
        }
    }

    public final void onDirty(Hashtable categories) {
        StanzaProcessor processor = this.stanzaProcessor;
        if (processor == null) {
            return;
        }
        Enumeration e = categories.keys();
        while (e.hasMoreElements()) {
            String category = (String) e.nextElement();
            if ("groups".equals(category)) {
                this.groupsFetched = false;
            }
            processor.cleanDirty(category);
        }
    }

    public final void onPrivacyLoaded(Hashtable settings) {
        AppUtils.logEntry(-642977618931417235L, new Object[] { String.valueOf(settings.size()) });
        storePrivacy(settings);
    }

    /**
     * Keeps the server's privacy values (last, profile, status: all, contacts or none) in the
     * settings (57-59) and has the foreground read them again.
     * @return the names and values the server refused, in pairs
     */
    private Vector storePrivacy(Hashtable settings) {
        String[] names = { "last", "profile", "status" };
        Vector refused = new Vector();
        for (int i = 0; i < names.length; i++) {
            String value = (String) settings.get(names[i]);
            try {
                if ("all".equals(value) || "contacts".equals(value) || "none".equals(value)) {
                    PrivacyStore.setString(57 + i, value);
                } else if (value != null) {
                    refused.addElement(names[i]);
                    refused.addElement(value);
                }
            }
            catch (RecordStoreException e) {
                AppUtils.logEntry(-1424280504583664854L, new Object[] { e });
            }
        }
        sendPacket(new byte[0], (byte) 23);
        return refused;
    }

    public final void onCapabilities(Hashtable capabilities) {
        AppUtils.logEntry(1315524618096082779L, new Object[] { String.valueOf(capabilities.size()) });
        this.capabilityManager.onCapResponse(capabilities);
    }

    public final void onPasswordSet(String id, byte[] password) {
        AppUtils.logEntry(-4776106212834651009L, new Object[] { id, String.valueOf(password != null) });
    }

    /**
     * A contact's photo (data, of the type asked for), or its id only, or
     * none: a photo is stored in the profile photos (ProfilePicForContactTask)
     * and the foreground told that it changed (packet 77).
     */
    public final void onPictureInfo(final String jid, String pictureId, byte[] data, String type) {
        this.pictureRequests.put(jid, new Long(System.currentTimeMillis()));
        DoneCallback told = new DoneCallback() {
            public void onComplete() {
                sendPacket(AppUtils.encodeUtf8(jid, false), (byte) 77);
            }
        };
        if (data == null) {
            if (pictureId == null) {
                // none: the stored photo goes (ProfilePicForContactTask without a file)
                this.chatDb.setProfilePicForContact(jid, null, null, told);
            } else {
                told.onComplete();
            }
            return;
        }
        String path = new StringBuffer().append(AppConstants.privateDirectory).append("profpic.tmp").toString();
        FileConnection file = null;
        OutputStream out = null;
        try {
            file = AppUtils.openFileForWrite(path);
            out = file.openOutputStream();
            out.write(data);
        } catch (IOException e) {
            AppUtils.logEntry(-9051249168767640590L, new Object[] { AppUtils.maskJid(jid), e });
            return;
        } finally {
            AppUtils.closeOutput(out);
            AppUtils.closeConnection(file);
        }
        if (AppConstants.imageLabel.equals(type)) { // the full-size photo (71): kept as such, and the photo screen told
            this.chatDb.fetchFullProfilePic(jid, path, new DoneCallback() {
                public void onComplete() {
                    sendPacket(AppUtils.encodeUtf8(jid, false), (byte) 71);
                }
            });
            return;
        }
        this.chatDb.setProfilePicForContact(jid, pictureId, path, told);
    }

    public final void onParticipant(String jid, String userId) {
        this.chatStore.updateName(jid, userId, true, this.chatDb);
    }

    public final void onListEnd() {
        AppUtils.logEntry(7035921474230148834L, new Object[0]);
    }

    /** A contact's (or our own) picture was set or removed: the new one is fetched, and the foreground told. */
    public final void onPictureSet(DeliveryOptions options, String jid, String author, String pictureId) {
        this.pictureRequests.remove(jid);
        StanzaProcessor processor = this.stanzaProcessor;
        if (processor != null && !isRateLimited(jid)) {
            processor.getPicture(jid, null, AppConstants.previewLabel);
        }
        sendPacket(AppUtils.encodeUtf8(new StringBuffer().append('\u0001').append(jid).toString(), false), (byte) 47);
        setIndicatorActive(options, true, false);
    }

    public final void onPictureRequested(DeliveryOptions options, String jid) {
        this.pictureRequests.remove(jid);
        setIndicatorActive(options, true, false);
    }

    public final void onJidError(String jid, int code) {
        AppUtils.logEntry(-6063902553124813624L, new Object[] { AppUtils.maskJid(jid), String.valueOf(code) });
    }

    public final void onRemoved() {
        AppUtils.logEntry(-3919017740108106371L, new Object[0]);
        resetSession();
        Enumeration chats = this.chatStore.sortedEntries().elements(); // the message history goes: each chat's files
        while (chats.hasMoreElements()) { // (DeleteFilesTask), and the chat leaves the chat lists, as a deleted one (58)
            String jid = ((ChatEntry) chats.nextElement()).jid;
            this.chatDb.deleteAll(jid);
            this.chatStore.removeEntry(jid);
            sendPacket(AppUtils.encodeUtf8(jid, false), (byte) 58);
        }
        dispatchPacket(PrivacyStore.encode(4, 0), (byte) 18); // not registered, as PacketTask75 leaves it: no login again
        sendPacket(new byte[] { 1 }, (byte) 75);
    }

    public final void onOfflineCount(int count) {
        AppUtils.logEntry(6350103264052380925L, new Object[] { String.valueOf(count) });
    }

    public final void onParticipantsUpdated(String groupJid, int requestId, GroupParticipant[] participants) {
        SyncJob job = SyncJob.getCurrent();
        if (job != null && groupJid.equals(job.name2)) {
            this.chatDb.submitSync(job, participants, requestId);
            return;
        }
        Vector list = new Vector();
        list.addElement(groupJid);
        for (int i = 0; i < participants.length; i++) {
            list.addElement(String.valueOf(participants[i]));
        }
        sendStrings(list, (byte) 54);
    }

    public final void onRetryAfter(String version, long wait) {
        ConnectionManager.getInstance().nextRetryTime = System.currentTimeMillis() + wait;
    }

    public final void onSyncError(String groupJid, int requestId, int code, long backoff) {
        AppUtils.logEntry(-2456318309741040658L, new Object[] { groupJid, String.valueOf(code), String.valueOf(backoff) });
        SyncJob job = SyncJob.getCurrent();
        if (job != null && groupJid.equals(job.name2)) {
            job.onAck(requestId, code != 0 ? code : -1);
        }
    }

    public final void onContactAdded(DeliveryOptions options, byte[] data) {
        postTask("contact added", null);
    }

    public final void onContactRemoved(DeliveryOptions options, String jid) {
        this.contactCache.removeKey(jid);
        postTask("contact removed", null);
    }

    public final void onContactUpdated(DeliveryOptions options, String jid) {
        this.contactCache.removeKey(jid);
        postTask("contact updated", null);
    }

    public final void onContactSync(DeliveryOptions options, long time, long after) {
        this.lastSyncRequest = time;
    }

    public final void onProps(int version, Hashtable props) {
        AppUtils.logEntry(8713362924290217710L, new Object[] { String.valueOf(version), String.valueOf(props.size()) });
    }

    public final void onBlockedJid(String jid) {
        this.blocked.addEntry(jid);
    }

    public final void onStreamError(StanzaNode[] errors) {
        AppUtils.logEntry(-5168906036961787093L, new Object[] { String.valueOf(errors.length) });
    }

    public final void onServerLog(DeliveryOptions options) {
        LicenseStore.logFailure(true, "server asked for the log", null);
    }

    public final void onPrivacySaved(Hashtable settings) {
        AppUtils.logEntry(-1289160474361000417L, new Object[] { String.valueOf(settings.size()) });
        sendStrings(storePrivacy(settings), (byte) 96);
    }

    public final void onFeatures(DeliveryOptions options, Vector features) {
        AppUtils.logEntry(3380446530452226870L, new Object[] { String.valueOf(features.size()) });
    }

    /* The group events of the chat connection (GroupListener). */

    public final void onParticipantsAdded(DeliveryOptions options, Hashtable participants) {
        this.chatStore.updateMembers(options.from, participants, this.chatDb); // those not yet in it
        this.chatDb.addGroupParticipants(options.from, participants, null);
        sendStrings(groupList(options.from, participants.keys()), (byte) 54);
        setIndicatorActive(options, true, false);
    }

    public final void onRemoved(DeliveryOptions options, Vector participants, String reason) {
        changeParticipants(options.from, participants, 0);
        if (this.ownJid != null && participants.contains(this.ownJid)) {
            sendPacket(AppUtils.encodeUtf8(options.from, false), (byte) 27);
        }
        sendStrings(groupList(options.from, participants.elements()), (byte) 57);
        setIndicatorActive(options, true, false);
    }

    public final void onSubjectChanged(DeliveryOptions options, String subject, String author, int time) {
        this.chatDb.putGroupSubject(options.from, subject, null);
        Message msg = createMessage(options.from, author, options.id, 0, subject, false);
        deliverMessage(msg);
        Vector list = new Vector();
        list.addElement(options.from);
        list.addElement(subject);
        sendStrings(list, (byte) 53);
        setIndicatorActive(options, true, false);
    }

    public final void onModified(DeliveryOptions options, String from, String participant, String type) {
        this.chatStore.changeMember(options.from, from, participant, this.chatDb);
        setIndicatorActive(options, true, false);
    }

    public final void onGroupCreated(DeliveryOptions options, String id, String creator, long creation, String subject, long subjectTime, Hashtable participants) {
        onGroupInfo(id, creator, creation, subject, subjectTime, participants);
        setIndicatorActive(options, true, false);
    }

    public final void onGroupCreated(String jid, String creator) {
        this.chatStore.createFromJid(jid);
    }

    public final void onGroupInfo(String id, String creator, long creation, String subject, long subjectTime, Hashtable participants) {
        if (this.chatStore.getData(id, false) == null) {
            this.chatStore.createEntry(this.chatDb, id);
        }
        Vector members = groupList(id, participants.keys());
        this.chatStore.updateMembers(id, participants, this.chatDb);
        this.chatDb.writeGroupParticipants(id, members, null); // its file as the group screen reads it
        this.chatDb.putGroupSubject(id, subject, null);
        sendStrings(members, (byte) 54);
        Vector list = new Vector();
        list.addElement(id);
        list.addElement(subject);
        sendStrings(list, (byte) 53);
    }

    public final void onGroupsRefreshed() {
        setReady(true);
        if (!LicenseStore.isFlag6()) {
            finishFirstSync();
        }
    }

    /**
     * The first sync after the registration is done (flag 6): the foreground reads
     * the settings again (packet 23) and hears how far the language resources are.
     */
    private void finishFirstSync() {
        try {
            PrivacyStore.putBoolean(6, true);
        } catch (Throwable e) {
            AppUtils.logEntry(-1510977458398617519L, new Object[] { "6", e });
            return;
        }
        sendPacket(new byte[0], (byte) 23);
        this.updateChecker.checkForUpdates(true);
    }

    /*
     * The results of the group screen's add, promote and remove requests (the iq's id): the
     * participants the server refused, with their error. The changes done are told to all the
     * members, the author too, as notifications (onParticipantsAdded, onPromoted, onRemoved).
     */

    public final void onParticipantsAdded(String id, Hashtable refused) {
        logRefused(id, refused);
    }

    public final void onParticipantsPromoted(String id, Hashtable refused) {
        logRefused(id, refused);
    }

    public final void onParticipantsRemoved(String id, Hashtable refused) {
        logRefused(id, refused);
    }

    private static void logRefused(String id, Hashtable refused) {
        if (!refused.isEmpty()) {
            AppUtils.logEntry(-5316542208473304851L, new Object[] { id, refused.toString() });
        }
    }

    /**
     * The group's participants were removed (0), made admins (1) or plain participants again (2):
     * changed in its info (read from its file first) and its file written again.
     */
    final void changeParticipants(String group, Vector jids, int change) {
        ChatUser info = this.chatStore.getData(group, false);
        if (info != null && info.hasNoNames() && info.hasNoAddresses()) {
            this.chatDb.saveInfo(group, info);
        }
        for (int i = 0; change == 0 && i < jids.size(); i++) {
            this.chatStore.updateName(group, (String) jids.elementAt(i), false, this.chatDb);
        }
        if (change == 1) {
            this.chatStore.moveNames(group, jids, this.chatDb);
        } else if (change == 2) {
            this.chatStore.removeAddresses(group, jids, this.chatDb);
        }
        this.chatDb.writeGroupParticipants(group, jids, null);
    }

    public final void onGroupsList(Vector groups) {
        this.groupsFetched = true;
        for (int i = 0; i < groups.size(); i++) {
            Object id = groups.elementAt(i);
            if (id instanceof String && this.chatStore.getEntry((String) id) == null) {
                this.chatStore.createFromJid((String) id);
            }
        }
    }

    public final void onList(String id, String name, String[] recipients) {
        Vector members = new Vector();
        for (int i = 0; i < recipients.length; i++) {
            members.addElement(recipients[i]);
        }
        this.chatDb.writeGroupParticipants(id, members, null);
    }

    public final void onGroupLeft() {
        AppUtils.logEntry(-8151870930347411738L, new Object[0]);
    }

    public final void onPromoted(DeliveryOptions options, Vector participants) {
        changeParticipants(options.from, participants, 1);
        setIndicatorActive(options, true, false);
    }

    public final void onDemoted(DeliveryOptions options, Vector participants) {
        changeParticipants(options.from, participants, 2);
        setIndicatorActive(options, true, false);
    }

    /** A message to send again (a retry asked by the recipient): the stored copy goes through the send queue. */
    public final void sendMessage(Message msg, boolean plaintext, DoneCallback done) {
        Message stored = this.chatDb.getMessage(msg.key, false);
        AppUtils.logEntry(-7284610265017419025L, new Object[] { String.valueOf(msg.key), String.valueOf(plaintext), String.valueOf(stored != null) });
        if (stored == null) {
            return;
        }
        stored.retryLevel = msg.retryLevel;
        if (plaintext) {
            this.sendQueue.enqueueIndividual(stored);
        } else {
            encryptAndSend(stored);
        }
        if (done != null) {
            done.onComplete();
        }
    }

    /** The media of the message was uploaded: the message gets its url and hash and is sent. */
    public final void sendMediaResult(MessageKey key, String url, String etag, long size, String hash, int duration, boolean local, String details) {
        Message msg = this.chatDb.getMessage(key, false);
        if (msg == null) {
            return;
        }
        msg.mediaUrl = url;
        msg.hash = hash;
        this.chatDb.updateStatus(msg, false, null);
        AppUtils.logEntry(-3507186628405812205L, new Object[] { String.valueOf(key), etag, String.valueOf(size), String.valueOf(local) });
        this.sendQueue.enqueueIndividual(msg);
    }
}
