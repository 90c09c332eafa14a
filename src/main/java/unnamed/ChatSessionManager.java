/*
 * Holds one app-wide chat session as a lazily created singleton. start2 runs once to load
 * resources, set the user's own JID, build the ChatStore over the cache, and start the client
 * thread and background tasks. Outgoing packets all pass through sendBytes to the transport's
 * current session. Incoming packets arrive at dispatchPacket, which builds one handler task per
 * type byte and runs it at once with the packet bytes. The class also tracks which screens are
 * shown, resolves contact names through several memo tables, and exposes private state to other
 * classes in the package through static helpers at the end.
 */
package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * It is also the callback object handed by `this` to the transport's client thread, the upgrade
 * checker and other background tasks, so their results come back into this one shared object.
 */
public final class ChatSessionManager implements ConnectionCallback, UpgradeListener, ScreenListener, SessionEvents {
    /**
     * The one shared instance; getInstance creates it on first use, while peekInstance only reads
     * it.
     */
    private static ChatSessionManager instance = null;
    /**
     * Set as the last step of start2, so a start2 that throws part-way leaves it false and a later
     * call starts over.
     */
    private boolean initialized = false;
    /**
     * Base for getElapsedTime; it stays 0 until start2 stores the caller's value.
     */
    private long startTime;
    /**
     * store, cache, config and favorites are each built on first use by their getters, using a
     * null check before and inside a lock.
     */
    private ChatDatabase store = null;
    private Cache cache = null;
    private CdbIndex2 config = null;
    /**
     * Built only in start2. resolveDisplayName and saveLastSeen call it directly, so both need
     * start2 to have run first.
     */
    private ChatStore connection;
    private Favorites favorites = null;
    /**
     * Chosen once in the constructor. Every send reads the transport's current session, which is
     * null until a session exists.
     */
    private final LocalConnectionHandler transport;
    private ConnectionListener pingTask;
    /**
     * Last Screen passed to setScreenInternal; getCurrentScreen prefers it over the display's own
     * current screen.
     */
    public Screen currentScreen;
    /**
     * Alert last recorded by showAlert; every screen change through setScreenInternal clears it.
     */
    private Alert alert;
    /**
     * These four screen references are kept up to date by setScreenInternal so that pauseScreens
     * can reach whatever is open.
     */
    private ChatScreen chatScreen;
    private SettingsForm listScreen;
    private PrivacyDetailScreen mediaScreen;
    private MainScreen mainScreen;
    private String userId;
    /**
     * An action waiting for the next screen; setScreenInternal takes and clears it under the lock
     * and shows it as an error over that screen.
     */
    private AckMessage pendingAction;
    
    /**
     * JID to CacheEntry3, filled by lookupContact; it also holds empty placeholder entries, so a
     * JID the cache lacks is only asked for once.
     */
    private Hashtable contactInfoCache;
    
    /**
     * Maps profile keys to JIDs (set in loadProfile) and texts looked up by getReverseName, where
     * a miss is stored as an empty string.
     */
    private Hashtable nameCache;
    
    /**
     * JID to resolved name. It also stores phone-number strings under "+" plus the JID, so both
     * kinds share one table without clashing.
     */
    private final Hashtable displayNames;
    
    /**
     * JID to the CachedRecord found by loadProfile; only successful lookups are stored.
     */
    private final Hashtable profiles;
    
    public Vector listeners;
    
    /**
     * -1 means not counted yet; getContactCount fills it and resetContactCount sets it back to -1.
     */
    private int contactCount;
    
    public String ownJid;
    
    /**
     * True after a presence carrying a message was sent; lets the clearing update be sent only
     * when there is something to clear.
     */
    private boolean presenceSent;
    
    /**
     * Each Mailbox flag starts out holding Boolean.FALSE; while foreground holds true, a newly set
     * main screen is sent back to its chats.
     */
    public final Mailbox foreground;
    
    public final Mailbox visible;
    
    public final Mailbox paused;
    
    /**
     * Swapped to TRUE whenever a screen other than the main screen is set; together with paused it
     * decides in dispatchPacket whether the log entry is flushed.
     */
    private final Mailbox screenActive;
    public boolean needsRepaint;
    public boolean pendingNotify;
    private ShareHandler groups;
    
    /**
     * 0 is the only state in which sendAction sends; setConnectionState notifies a listener only
     * for non-zero states.
     */
    private int connectionState;
    
    /**
     * Zeroed on each real change of connectionState.
     */
    private int stateCounter;
    
    /**
     * counter0, counter2 and counter4 are read through getCounter with ids 0, 2 and 4.
     */
    private int counter0;
    
    private int counter2;
    
    private int counter4;
    private long lastActionTime;
    /**
     * Starts at 3; checkPendingRequest acts only once it has been set to 0.
     */
    private int loginStage;
    public boolean flagW;
    
    public boolean flagX;
    /**
     * checkPendingRequest compares pendingRequest with lastRequest.
     */
    public MessageKey pendingRequest;
    public MessageKey lastRequest;
    public boolean needsSync;
    /**
     * -1 until the access$2302 helper stores a ping time.
     */
    private long lastPing;
    public boolean notifyEnabled;
    private String[] labels;
    private boolean ready;
    
    /**
     * sendPause sets this back to FALSE before it sends.
     */
    public Mailbox loading;
    
    public String[] selected;
    public boolean hidden;
    private TaskQueue taskQueue;
    private PhotoRequestQueue statsCollector;
    /**
     * Built eagerly, unlike the lazy fields; sendLogoutRequest serializes it as the body of type
     * 29.
     */
    private JidSet recentChats;
    
    /**
     * Non-null only between startUpdateCheck and onUpgradeResult.
     */
    private UpgradeChecker updateChecker;
    private AppState appState;

    static Class holderClass;
    
    /**
     * Synchronized, so two threads calling at once cannot both construct an instance; the debug
     * log is written only on the creating call.
     */
    public static synchronized ChatSessionManager getInstance() {
        if (ChatSessionManager.instance == null) {
            if (DeviceConfig.isDebug()) {
                AppUtils.logEntry(-7375776896220065250L, new Object[0]);
            }
            ChatSessionManager.instance = new ChatSessionManager();
        }
        return ChatSessionManager.instance;
    }
    
    /**
     * Returns null until getInstance has run once, and never creates the instance.
     */
    public static ChatSessionManager peekInstance() {
        return ChatSessionManager.instance;
    }
    
    /**
     * Only sets defaults and picks the transport; all resource loading and thread starts wait for
     * start2.
     */
    public ChatSessionManager() {
        this.startTime = 0L;
        this.userId = null;
        this.pendingAction = null;
        // The -1 sentinel makes the first getContactCount read the real size.
        this.contactCount = -1;
        this.presenceSent = false;
        this.groups = null;
        this.connectionState = 0;
        this.stateCounter = 0;
        this.counter0 = 0;
        this.counter2 = 0;
        this.counter4 = 0;
        this.lastActionTime = 0L;
        this.loginStage = 3;
        this.flagW = false;
        this.flagX = false;
        this.pendingRequest = null;
        this.lastRequest = null;
        this.needsSync = false;
        this.lastPing = -1L;
        this.labels = null;
        this.ready = false;
        this.hidden = false;
        this.statsCollector = null;
        this.recentChats = new JidSet();
        this.updateChecker = null;
        this.foreground = new Mailbox(Boolean.FALSE);
        this.visible = new Mailbox(Boolean.FALSE);
        this.paused = new Mailbox(Boolean.FALSE);
        this.screenActive = new Mailbox(Boolean.FALSE);
        this.needsRepaint = false;
        this.pendingNotify = false;
        this.loading = new Mailbox(Boolean.FALSE);
        this.mainScreen = null;
        this.listScreen = null;
        this.mediaScreen = null;
        this.alert = null;
        this.contactInfoCache = new Hashtable();
        this.nameCache = new Hashtable();
        this.displayNames = new Hashtable();
        this.profiles = new Hashtable();
        this.listeners = new Vector();
        // The transport kind follows DeviceConfig.useStreamTransport, the same test start2 uses to
        // register with PrivacyStore.
        this.transport = (DeviceConfig.useStreamTransport() ? new LocalStreamConnector((byte) 0) : new LocalMessageConnector((byte) 0));
    }
    
    /**
     * Synchronized and guarded by initialized, so only the first full run has effect. The steps
     * depend on order: strings load before anything reads LangResources, and ownJid is set before
     * ChatStore is built with it.
     */
    public final synchronized void start2(final String userId, final long startTime) {
        if (this.initialized) {
            return;
        }
        this.userId = userId;
        this.startTime = startTime;
        loadStringResources();
        loadImageResources();
        // With an empty account id the JID is not refreshed, so ownJid keeps what it held, null on
        // a fresh instance, and ChatStore gets that.
        if (!LicenseStore.isAccountIdEmpty()) {
            this.refreshOwnJid();
        }
        this.getConfig().checkpoint();
        // getCache here may build the cache chain for the first time.
        this.connection = new ChatStore(this.ownJid, this.getCache());
        // The ping task starts only while dual SIM is active.
        if (DeviceInfo2.isDualSimActive()) {
            this.startPingTask();
        }
        // Packets sent before the transport has a session are only logged by sendBytes.
        this.startClientThread();
        AppUtils.logEntryUnflushed(-8688050114577148025L, new Object[0]);
        if (DeviceConfig.useStreamTransport()) {
            PrivacyStore.register(this);
        }
        // Favorites are prepared on a background task only if nothing has built them yet.
        if (this.favorites == null) {
            final DelayedSwitchTask favsTask = new DelayedSwitchTask(this, "favs init", userId);
            favsTask.start();
        }
        this.appState = LinkTextItem.getEmojiTable().getCache();
        // The queue is created once and the init task is its first job; fetchMedia uses taskQueue
        // without a null check, so it relies on this step.
        if (this.taskQueue == null) {
            (this.taskQueue = new TaskQueue()).submit(new InitTask(this, "init"));
        }
        CryptoUtil.setProvider(CryptoHelper.getInstance());
        this.initialized = true;
        // Logs how long startup took, measured from the startTime passed in.
        AppUtils.logEntryUnflushed(-6917599281654965073L, new Object[] { new StringBuffer().append(this.getElapsedTime()).toString() });
    }
    
    /**
     * Clears the index, then loads the reg, strings and common bundles in that order. An
     * IOException becomes a RuntimeException tagged res/load/langs, so start2 stops instead of
     * going on without text.
     */
    public static void loadStringResources() {
        try {
            LangResources.getImageCache().clearIndex();
            LangResources.getImageCache().load("reg", 2000);
            LangResources.getImageCache().load("strings", 30000);
            LangResources.getImageCache().load("common", 2000);
        }
        catch (IOException e) {
            throw new RuntimeException(new StringBuffer("res/load/langs/io-error: ").append(e.toString()).toString());
        }
    }
    
    /**
     * Resets and reloads the image cache; an IOException is wrapped the same way, tagged
     * res/load/images.
     */
    private static void loadImageResources() {
        try {
            if (false) {
                throw (IOException) null;
            }
            ResourceCache.getImageCache().resetAndLoad(1);
        }
        catch (IOException e) {
            throw new RuntimeException(new StringBuffer("res/load/images/io-error: ").append(e.toString()).toString());
        }
    }
    
    /**
     * Measured from startTime; before start2 sets it, this is the raw clock value.
     */
    public final long getElapsedTime() {
        final long elapsed;
        return elapsed = System.currentTimeMillis() - this.startTime;
    }
    
    /**
     * True only while the transport holds a session; sendBytes drops packets otherwise.
     */
    public final boolean isTransportReady() {
        return this.transport.getSession() != null;
    }
    
    /**
     * Encodes type and data with PrivacyStore.encode and sends the result as packet type 18.
     */
    public final void sendWithType(final int type, final int data) {
        final byte[] data2 = PrivacyStore.encode(type, data);
        this.sendBytes(data2, (byte)18);
    }
    
    /**
     * Sends packet type 23 with the one-byte body that sendSimple uses.
     */
    public final void requestLogout() {
        this.sendSimple((byte)23);
    }
    
    /**
     * The unlocked null check is a fast path, and the second check inside the lock stops two
     * threads from both building a store. The cache is fetched before locking and handed to the
     * new MessagingService.
     */
    public final ChatDatabase getStore() {
        if (this.store == null) {
            final Cache cache = this.getCache();
            final long t2 = System.currentTimeMillis();
            synchronized (this) {
                if (this.store == null) {
                    this.store = new MessagingService(null, cache);
                }
            }
        }
        return this.store;
    }
    
    /**
     * Decides between two layouts. With PrivacyStore setting 77 off, the first call builds a
     * CacheChain of ContactCache over FileCache2 and keeps it. If the setting later reads TRUE
     * while the cache is not a ContactCache, the old chain's fallbacks are detached and a bare
     * ContactCache replaces it. After that the instanceof test fails, so nothing is rebuilt.
     */
    public final Cache getCache() {
        int flag = 0;
        boolean bool = false;
        // The flag is computed outside the lock. A non-null cache that is not a ContactCache is
        // cast to CacheChain below, so it must be one.
        if (!(this.cache instanceof ContactCache) && Boolean.TRUE.equals(PrivacyStore.getValue(77))) {
            flag = 1;
            bool = true;
        }
        if (flag != 0 || this.cache == null) {
            final long t2 = System.currentTimeMillis();
            synchronized (this) {
                // Checked again inside the lock so concurrent callers build the cache only once.
                if (!(this.cache instanceof ContactCache)) {
                    final ContactCache cache = new ContactCache(this.getConfig());
                    if (bool) {
                        if (this.cache != null) {
                            // The old chain's fallbacks are detached before the swap, and this log
                            // records that a chain was replaced.
                            AppUtils.logEntry(-6191603078732860832L, new Object[0]);
                            ((CacheChain)this.cache).detachFallbacks(null);
                        }
                        this.cache = cache;
                    }
                    else {
                        // Chain construction is timed and logged without flushing.
                        final long start = System.currentTimeMillis();
                        final FileCache2 fileCache = new FileCache2();
                        this.cache = new CacheChain(cache, fileCache);
                        AppUtils.logEntryUnflushed(8194805005569613844L, new Object[] { new StringBuffer().append(System.currentTimeMillis() - start).toString() });
                    }
                }
            }
        }
        return this.cache;
    }
    
    /**
     * Builds the index on first use and returns it through the factory type; peekConfig returns
     * null until then.
     */
    public final CdbIndexFactory2 getConfig() {
        if (this.config == null) {
            final long t1 = System.currentTimeMillis();
            synchronized (this) {
                if (this.config == null) {
                    this.config = new CdbIndex2();
                }
            }
        }
        return this.config;
    }
    
    public final CdbIndexFactory2 peekConfig() {
        return this.config;
    }
    
    /**
     * Null until start2 has built the ChatStore.
     */
    public final ChatStore getConnection() {
        return this.connection;
    }
    
    /**
     * Builds an empty Favorites if neither the background task nor an earlier call has set one.
     */
    public final Favorites getFavorites() {
        if (this.favorites == null) {
            synchronized (this) {
                if (this.favorites == null) {
                    this.favorites = new Favorites();
                }
            }
        }
        return this.favorites;
    }
    
    /**
     * Setting the same screen again does nothing, so returnToChats runs only on a real change. It
     * runs only when the foreground flag holds true and the new screen is not null.
     */
    public final void setMainScreen(final MainScreen mainScreen) {
        if (mainScreen == this.mainScreen) {
            return;
        }
        this.mainScreen = mainScreen;
        if ((boolean)this.foreground.get() && mainScreen != null) {
            mainScreen.returnToChats();
        }
    }
    
    public final MainScreen getMainScreen() {
        return this.mainScreen;
    }
    
    /**
     * A new screen is registered through setMainScreen, so the foreground rule applies to it as
     * well.
     */
    public final MainScreen ensureMainScreen() {
        final ChatSessionManager chatSessionManager = this;
        MainScreen mainScreen;
        if ((mainScreen = this.mainScreen) == null) {
            mainScreen = new MainScreen(false, false);
            this.setMainScreen(mainScreen);
        }
        return mainScreen;
    }
    
    /**
     * The alert is dropped and logged when the current screen does not accept input. An alert
     * already recorded is logged together with the new one and then replaced. A given screen is
     * switched to without showing it, which clears the old alert, so the new alert must be stored
     * after that switch.
     */
    public final void showAlert(final Alert alert, final Displayable2 screen) {
        if (!this.canShowAlert()) {
            AppUtils.logEntry(9213764400157169893L, new Object[] { new StringBuffer().append(alert.getTitle()).toString(), new StringBuffer().append(alert.getString()).toString() });
            return;
        }
        if (this.alert != null) {
            AppUtils.logEntry(-5951738617337576823L, new Object[] { new StringBuffer().append(this.alert.getTitle()).toString(), new StringBuffer().append(this.alert.getString()).toString(), new StringBuffer().append(alert.getTitle()).toString(), new StringBuffer().append(alert.getString()).toString() });
        }
        Displayable2 current = this.getCurrentScreen();
        if (screen != null) {
            this.setScreenInternal(screen, false);
            current = screen;
        }
        this.alert = alert;
        // The alert is shown over the chosen or current screen, or alone if the display shows
        // nothing. If the display shows a screen that is not tracked here, the alert is only
        // logged, though it is still recorded above.
        final DisplayManager display = ContactListMidlet.getInstance()._display;
        if (current != null) {
            display.showAlertFrom(alert, current);
        }
        else if (display.getCurrentScreen() == null) {
            display.showAlert(alert);
        }
        else {
            AppUtils.logEntry(9018136155303890293L, new Object[] { new StringBuffer().append(alert.getTitle()).toString(), new StringBuffer().append(alert.getString()).toString() });
        }
    }
    
    /**
     * With no current screen at all, alerts are allowed.
     */
    private boolean canShowAlert() {
        Screen current;
        if ((current = this.getCurrentScreen()) != null) {
            return current.acceptsInput();
        }
        return true;
    }
    
    /**
     * Records the screen and also shows it on the display.
     */
    public final void setScreen(final Screen screen) {
        this.setScreenInternal(screen, true);
    }
    
    /**
     * The alert is cleared first. The tracked screens change by type: a chat screen replaces
     * chatScreen only, a settings form replaces listScreen and drops mediaScreen, a privacy detail
     * screen sets mediaScreen, and the main screen clears all three. The display is changed only
     * when b is true, and a null screen hides the midlet at the end.
     */
    public final void setScreenInternal(final Displayable2 screen, boolean b) {
        this.alert = null;
        if (screen instanceof Screen) {
            this.currentScreen = (Screen)screen;
        }
        if (screen instanceof ChatScreen) {
            this.chatScreen = (ChatScreen)screen;
        }
        else if (screen instanceof SettingsForm) {
            this.listScreen = (SettingsForm)screen;
            this.mediaScreen = null;
        }
        else if (screen instanceof PrivacyDetailScreen) {
            this.mediaScreen = (PrivacyDetailScreen)screen;
        }
        else if (screen == this.mainScreen) {
            this.chatScreen = null;
            this.listScreen = null;
            this.mediaScreen = null;
        }
        if (screen != this.mainScreen) {
            this.screenActive.exchange(Boolean.TRUE);
        }
        if (b) {
            ContactListMidlet.getInstance()._display.showScreen(screen);
        }
        // b is reused from here on to mean a pending action was taken.
        b = false;
        AckMessage pendingAction = null;
        // Reading and clearing happen together under the lock, so among callers of this method a
        // pending action is handed out only once.
        synchronized (this) {
            if (this.pendingAction != null) {
                b = true;
                pendingAction = this.pendingAction;
                this.pendingAction = null;
            }
        }
        // The taken action is displayed only over a non-null screen.
        if (b && screen != null) {
            Dialogs.showError(pendingAction, ContactListMidlet.getInstance()._display, screen);
        }
        if (screen == null) {
            ContactListMidlet.getInstance().hide();
        }
    }
    
    /**
     * Checks the tracked screen first, then the display's current screen if it is a Screen, and
     * otherwise returns null.
     */
    public final Screen getCurrentScreen() {
        if (this.currentScreen != null) {
            return this.currentScreen;
        }
        final Displayable2 currentScreen;
        if ((currentScreen = ContactListMidlet.getInstance()._display.getCurrentScreen()) instanceof Screen) {
            return (Screen)currentScreen;
        }
        return null;
    }
    
    /**
     * Prefers the alert recorded by showAlert, then whatever alert the display reports.
     */
    public final Alert getActiveAlert() {
        if (this.alert != null) {
            return this.alert;
        }
        return ContactListMidlet.getInstance()._display.getCurrentAlert();
    }
    
    public final String getUserId() {
        return this.userId;
    }
    
    /**
     * Builds accountId@serverHost, interns it, and passes it on to the ChatStore if that already
     * exists, so both hold the same JID.
     */
    public final void refreshOwnJid() {
        this.ownJid = AppUtils.internString(new StringBuffer().append(LicenseStore.getAccountId()).append("@").append(AppConstants.serverHost).toString());
        if (this.connection != null) {
            this.connection.setOwnJid(this.ownJid);
        }
    }
    
    /**
     * Built on first use with the same check-lock-check pattern as the other lazy getters.
     */
    public final ShareHandler getGroups() {
        if (this.groups == null) {
            synchronized (this) {
                if (this.groups == null) {
                    this.groups = new ShareHandler();
                }
            }
        }
        return this.groups;
    }
    
    public final TaskQueue getTaskQueue() {
        return this.taskQueue;
    }
    
    public final int getConnectionState() {
        return this.connectionState;
    }
    
    public final int getLoginStage() {
        return this.loginStage;
    }
    
    /**
     * The size is stored only after CachedRecord.size returns, so an IOException leaves -1 and the
     * next call tries again.
     */
    public final int getContactCount() throws IOException {
        if (this.contactCount == -1) {
            this.contactCount = CachedRecord.size();
        }
        return this.contactCount;
    }
    
    public final long getLastPing() {
        return this.lastPing;
    }
    
    public final long getLastActionTime() {
        return this.lastActionTime;
    }
    
    /**
     * Synchronized; setting the current state again does nothing and keeps stateCounter. A real
     * change zeroes the counter, refreshes the main screen's tab bar, and calls onStart only for a
     * non-zero state when screen is a SyncListener.
     */
    public final synchronized void setConnectionState(final int connectionState, final Object screen) {
        if (connectionState != this.connectionState) {
            this.stateCounter = 0;
            this.connectionState = connectionState;
            if (this.mainScreen != null) {
                final MainScreen mainScreen = this.mainScreen;
                final FavoritesScreen secondTab = this.mainScreen.secondTab;
                mainScreen.refreshTabBar();
            }
            if (connectionState != 0 && screen != null && screen instanceof SyncListener) {
                ((SyncListener)screen).onStart(connectionState);
            }
        }
    }
    
    public final int getStateCounter() {
        return this.stateCounter;
    }
    
    /**
     * Each resetCounter method sets one of the three counters read through getCounter back to 0.
     */
    public final void resetCounter0(final int n) {
        this.counter0 = 0;
    }
    
    public final void resetCounter2(final int n) {
        this.counter2 = 0;
    }
    
    public final void resetCounter4(final int n) {
        this.counter4 = 0;
    }
    
    /**
     * Ids 0, 2 and 4 select a counter; any other id, 1 or 3 included, gives 0.
     */
    public final int getCounter(final int n) {
        switch (n) {
            case 0: {
                return this.counter0;
            }
            case 2: {
                return this.counter2;
            }
            case 4: {
                return this.counter4;
            }
            default: {
                return 0;
            }
        }
    }
    
    public final JidSet getRecentChats() {
        return this.recentChats;
    }
    
    public final String[] getLabels() {
        return this.labels;
    }
    
    /**
     * Built on first use; updateMedia and saveLastSeen send their refresh requests through it.
     */
    public final PhotoRequestQueue getStatsCollector() {
        if (this.statsCollector == null) {
            synchronized (this) {
                if (this.statsCollector == null) {
                    this.statsCollector = new PhotoRequestQueue();
                }
            }
        }
        return this.statsCollector;
    }
    
    /**
     * Logs the elapsed startup time, then hands the follow-up task to the display manager's
     * callSerially.
     */
    public final void reportFirstPaintChats() {
        final long elapsed = this.getElapsedTime();
        AppUtils.logEntryUnflushed(9181132894698677014L, new Object[] { new StringBuffer().append(elapsed).toString() });
        ContactListMidlet.getInstance()._display.callSerially(new FirstPaintChatsTask(this, "first paint after chats"));
    }
    
    public final void reportFirstPaint() {
        ContactListMidlet.getInstance()._display.callSerially(new FirstPaintTask(this, "first paint"));
    }
    
    /**
     * Unboxes the paused mailbox, so it must hold a Boolean.
     */
    public final boolean isPaused() {
        return (boolean)this.paused.get();
    }
    
    /**
     * True only when both the screenActive and paused mailboxes report isSet.
     */
    private boolean isReadyForSend() {
        return this.screenActive.isSet() && this.paused.isSet();
    }
    
    /**
     * Deactivates both main-screen tabs, reloads the settings list and pauses the media and chat
     * screens, touching each only if it is tracked.
     */
    private void pauseScreens() {
        if (this.mainScreen != null) {
            this.mainScreen.deactivateTab(this.mainScreen.secondTab, false);
            this.mainScreen.deactivateTab(this.mainScreen.chatsTab, false);
        }
        if (this.listScreen != null) {
            this.listScreen.reloadItems();
        }
        if (this.mediaScreen != null) {
            this.mediaScreen.pause();
        }
        if (this.chatScreen != null) {
            this.chatScreen.pause();
        }
    }
    
    /**
     * Screens are paused before the send. Any exception from serializing recentChats or sending it
     * is caught, so the screens stay paused.
     */
    public final void sendLogoutRequest() {
        this.pauseScreens();
        try {
            final ChatSessionManager chatSessionManager = this;
            this.sendBytes(this.recentChats.toBytes(), (byte)29);
        }
        catch (Exception ex) {}
    }
    
    /**
     * The two strings are encoded with prefix byte 0 and sent as type 83; encoding or send errors
     * are caught.
     */
    public final void sendCredentials(final String s, final String s2) {
        final String[] array;
        final String[] array2 = array = new String[] { s, s2 };
        try {
            this.sendBytes(MessageCodec.stringsWithPrefixToBytes(array, (byte)0), (byte)83);
        }
        catch (Exception ex) {}
    }
    
    /**
     * The body is always one zero byte; only the type changes.
     */
    public final void sendSimple(final byte b) {
        this.sendBytes(new byte[] { 0 }, b);
    }
    
    /**
     * Sends only while connectionState is 0 and records the time first; in any other state it
     * shows info string 348 over the current screen.
     */
    public final void sendAction() {
        final ChatSessionManager chatSessionManager = this;
        if (this.connectionState != 0) {
            Dialogs.showAlert(LangResources.getString(348), 0, AlertType.INFO, this.getCurrentScreen());
        }
        else {
            this.lastActionTime = System.currentTimeMillis();
            this.sendSimple((byte)14);
        }
    }
    
    /**
     * Results are memoized per JID. The contact entry must have a record with a key. A found
     * profile also maps keys[index] back to the JID: index 2 with 3 keys maps keys[2], while index
     * 3 is only logged. A null profile is not stored, so the next call retries.
     */
    public final CachedRecord loadProfile(final String s) throws IOException {
        CachedRecord profile;
        if ((profile = (CachedRecord)this.profiles.get(s)) == null) {
            final CacheEntry3 dv1;
            if ((dv1 = this.lookupContact(s)) == null || dv1.record == null || dv1.record.key == null) {
                return null;
            }
            if ((profile = this.getCache().getRecord(dv1.record.key)) != null) {
                this.profiles.put(s, profile);
                final int index = dv1.record.index;
                final int length = profile.keys.length;
                if (index >= 0 && index < length) {
                    final String s2 = profile.keys[index];
                    this.nameCache.put(s2, s);
                }
                else {
                    AppUtils.logEntry(-6835495478612754640L, new Object[] { new StringBuffer().append(index).toString(), new StringBuffer().append(length).toString() });
                }
            }
        }
        return profile;
    }
    
    /**
     * Same as resolveDisplayName with the phone-number fallback turned on.
     */
    public final String getDisplayName(final String s) {
        return this.resolveDisplayName(s, true);
    }
    
    /**
     * Tries, in order: displayNames, a cached phone name, the connection without a store, the
     * connection with the store, then the contact entry's name. Group and broadcast JIDs skip the
     * local tables. Example with b true and no name anywhere: the phone number is computed at the
     * end and cached under "+"+JID, so the next call returns it from the second step.
     */
    public final String resolveDisplayName(final String s, final boolean b) {
        if (s == null || s.length() == 0) {
            return "";
        }
        if (s.equals(this.ownJid)) {
            return LangResources.getString(75);
        }
        final boolean b2 = ChatEntry.isGroupJid(s) || Message.isBroadcastJid(s);
        String lookupCachedName = null;
        if (!b2) {
            lookupCachedName = (String)this.displayNames.get(s);
        }
        // A cached phone name is returned at once and is not copied into displayNames.
        if (lookupCachedName == null && b && !b2 && (lookupCachedName = this.resolvePhoneName(s, false)) != null && lookupCachedName.length() != 0) {
            return lookupCachedName;
        }
        if (lookupCachedName == null || lookupCachedName.length() == 0) {
            lookupCachedName = this.connection.getDisplayName(s, null);
        }
        if (lookupCachedName == null || lookupCachedName.length() == 0) {
            lookupCachedName = this.connection.getDisplayName(s, this.getStore());
        }
        final CacheEntry3 dv1;
        if ((lookupCachedName == null || lookupCachedName.length() == 0) && !b2 && (dv1 = this.lookupContact(s)) != null) {
            lookupCachedName = dv1.name;
        }
        // Only non-empty names for individual JIDs are remembered.
        if (lookupCachedName != null && lookupCachedName.length() > 0 && !b2) {
            this.displayNames.put(s, lookupCachedName);
        }
        // With b false this can return null or an empty string when nothing was found.
        if ((lookupCachedName == null || lookupCachedName.length() == 0) && b) {
            lookupCachedName = this.resolvePhoneName(s, true);
        }
        return lookupCachedName;
    }
    
    /**
     * Looks up "+"+JID first. A miss computes the display number only when b is true and the JID
     * is not a group or broadcast, and caches it only if non-empty. Never returns null: a missing
     * value comes back as "".
     */
    public final String resolvePhoneName(final String s, final boolean b) {
        if (s == null || s.length() == 0) {
            return "";
        }
        final String lookupCachedName = (String)this.displayNames.get(new StringBuffer("+").append(s).toString());
        final boolean b2 = ChatEntry.isGroupJid(s) || Message.isBroadcastJid(s);
        String displayNumber = lookupCachedName;
        if (lookupCachedName == null && b && !b2 && (displayNumber = ChatEntry.getDisplayNumber(s)) != null && displayNumber.length() > 0) {
            this.displayNames.put(new StringBuffer("+").append(s).toString(), displayNumber);
        }
        if (displayNumber == null) {
            return "";
        }
        return displayNumber;
    }
    
    /**
     * Null means no entry or an unregistered contact, while "" means a registered contact with no
     * status. The user's own JID gives the stored last message, or "".
     */
    public final String getStatusText(final String s) {
        if (s == null) {
            return null;
        }
        if (s.equals(getInstance().ownJid)) {
            final String lastMessage;
            if ((lastMessage = LicenseStore.getLastMessage()) == null) {
                return "";
            }
            final String s2 = lastMessage;
            return s2;
        }
        else {
            final CacheEntry3 dv1;
            if ((dv1 = this.lookupContact(s)) == null) {
                return null;
            }
            if (!dv1.registered) {
                return null;
            }
            final String text = dv1.status;
            if (text == null) {
                return "";
            }
            return text;
        }
    }
    
    /**
     * Reads only the in-memory map and never falls back to the cache.
     */
    public final CacheEntry3 getCachedContact(final String s) {
        return (CacheEntry3)this.contactInfoCache.get(s);
    }
    
    /**
     * A cache miss is logged with the JID masked and replaced by an empty CacheEntry3. Both
     * results are stored, so for any non-null JID this returns non-null and asks the cache only
     * once.
     */
    public final CacheEntry3 lookupContact(final String s) {
        if (s == null) {
            return null;
        }
        CacheEntry3 dv1;
        if ((dv1 = this.getCachedContact(s)) == null) {
            if ((dv1 = this.getCache().getEntry(s)) == null) {
                AppUtils.logEntry(1830109489458546337L, new Object[] { new StringBuffer().append(AppUtils.maskJid(s)).toString() });
                dv1 = new CacheEntry3();
            }
            this.contactInfoCache.put(s, dv1);
        }
        return dv1;
    }
    
    /**
     * A miss is remembered as an empty string so the cache is asked only once per key, and it is
     * turned back into null before returning.
     */
    public final String getReverseName(final String s) {
        String text;
        if ((text = (String)this.nameCache.get(s)) == null) {
            text = this.getCache().getText(s);
            if (text == null) {
                text = "";
            }
            this.nameCache.put(s, text);
        }
        if (text == "") {
            text = null;
        }
        return text;
    }
    
    /**
     * False for null, the user's own JID and phone JIDs; otherwise true when the contact entry has
     * no record.
     */
    public final boolean isUnregistered(final String s) {
        if (s == null) {
            return false;
        }
        if (s.equals(this.ownJid)) {
            return false;
        }
        if (ChatEntry.isPhoneJid(s)) {
            return false;
        }
        final CacheEntry3 dv1;
        if ((dv1 = this.lookupContact(s)) != null && dv1.record == null) {
            return true;
        }
        return false;
    }
    
    /**
     * Goes by the entry's registered flag; lookupContact gives null only for a null JID.
     */
    public final boolean isRegistered(final String s) {
        final CacheEntry3 dv1;
        return (dv1 = this.lookupContact(s)) != null && dv1.registered;
    }
    
    /**
     * Status JIDs get nothing. For registered or forced JIDs the task queue is asked by JID key
     * with this as callback, and a result with data is returned. Otherwise the code falls through
     * to the profile key only when b is true and the key is fresh. Example: registered, b false,
     * result without data gives last-seen saved, then null.
     */
    public final MediaResult fetchMedia(final String s, final int n, final int n2, final ActionListener actionListener, final boolean b, final boolean b2) {
        if (ChatEntry.isStatusJid(s)) {
            return null;
        }
        if (b2 || this.isRegistered(s)) {
            final String key;
            MediaResult fetch;
            if ((fetch = this.taskQueue.fetch(key = TaskQueue.toKey(s), n, n2, actionListener, s, this)) != null) {
                this.saveLastSeen(s, fetch.timestamp);
                if (fetch.data != null) {
                    return fetch;
                }
            }
            if (!b || !this.taskQueue.isFresh(key)) {
                return null;
            }
        }
        else if (!b) {
            return null;
        }
        try {
            if (false) {
                throw (IOException) null;
            }
            final CachedRecord loadProfile;
            if ((loadProfile = this.loadProfile(s)) == null) {
                return null;
            }
            // This second fetch passes no JID and no callback.
            return this.taskQueue.fetch(loadProfile.key, n, n2, actionListener, null, null);
        }
        catch (IOException ex) {
            AppUtils.logEntry(1585893004214987585L, new Object[] { ex });
            return null;
        }
    }
    
    /**
     * Sets the current screen's painting flag to FALSE with a 0 argument; does nothing with no
     * current screen.
     */
    public final void resetScreenTimer() {
        final Screen currentScreen;
        if ((currentScreen = this.getCurrentScreen()) != null) {
            currentScreen.paintingFlag.set(Boolean.FALSE, 0L);
        }
    }
    
    /**
     * o must be the JID String. If the stats collector finds the timestamp recent, the result has
     * data and the store has no cached name, the timestamp is zeroed before being saved.
     */
    public final void updateMedia(final Object o, final MediaResult mediaResult) {
        final String s = (String)o;
        if (this.getStatsCollector().isRecent(s, mediaResult.timestamp, this.ownJid) && mediaResult.data != null && this.getStore().findCachedName(s, false) == null) {
            mediaResult.timestamp = 0L;
        }
        this.saveLastSeen(s, mediaResult.timestamp);
    }
    
    /**
     * If the connection has no data for the JID, mode 3 is sent with the contact's fetch and check
     * times. The fetch time is read from the cache the first time it is -1. Otherwise mode 1 is
     * sent with both times 0.
     */
    private void saveLastSeen(final String s, final long n) {
        int n2 = 3;
        long n3 = 0L;
        long n4 = 0L;
        if (this.connection.getData(s, false) == null) {
            final CacheEntry3 dv1;
            if ((dv1 = this.lookupContact(s)) != null) {
                if (dv1.fetchTime == -1L) {
                    dv1.fetchTime = this.getCache().getLong(s);
                }
                n3 = dv1.fetchTime;
                n4 = dv1.checkTime;
            }
        }
        else {
            n2 = 1;
        }
        this.getStatsCollector().requestRefresh(s, n, n3, n4, this.ownJid, n2);
    }
    
    /**
     * Frames are encoded and sent as type 76; errors are caught.
     */
    public final void sendBatch(final PhotoRequest[] array) {
        try {
            this.sendBytes(MessageCodec.framesToBytes(array), (byte)76);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Synchronized. true sends an update built from the message and marks presence sent. false
     * sends an empty update only if one was marked, then unmarks, so repeated clears send once.
     * The flag changes before sending, so a failed send still changes it.
     */
    private synchronized void sendPresence(final boolean presenceSent, final Message message) {
        PresenceUpdate update;
        if (presenceSent) {
            update = new PresenceUpdate(message);
            this.presenceSent = true;
        }
        else {
            if (!this.presenceSent) {
                return;
            }
            update = new PresenceUpdate();
            this.presenceSent = false;
        }
        try {
            this.sendBytes(update.toBytes(), (byte)25);
        }
        catch (Throwable t) {
            AppUtils.logEntry(-5419247734650725426L, new Object[] { new StringBuffer().append(presenceSent).toString(), new StringBuffer().append(message.key).toString(), t });
        }
    }
    
    public final synchronized void clearPresence() {
        this.sendPresence(false, null);
    }
    
    /**
     * Acts only on messages not sent by the user whose low four bits of mediaType are not 6, e.g.
     * 0x16 is skipped. An open ChatScreen without keepOpen suppresses the presence update.
     */
    private void handleMessage(final Message message) {
        if ((message.mediaType & 0xF) != 0x6 && !message.key.fromMe) {
            final Screen currentScreen;
            if ((currentScreen = this.getCurrentScreen()) != null && currentScreen instanceof ChatScreen) {
                final ChatScreen chatScreen;
                if (!(chatScreen = (ChatScreen)currentScreen).keepOpen) {
                    return;
                }
            }
            this.sendPresence(true, message);
        }
    }
    
    /**
     * Sets needsSync only when loginStage is 0, flagX is false, and either no request is pending
     * or AppUtils.notEquals does not report pending and last as different.
     */
    private void checkPendingRequest() {
        if (this.loginStage == 0 && !this.flagX && (this.pendingRequest == null || !AppUtils.notEquals(this.pendingRequest, this.lastRequest))) {
            this.needsSync = true;
            if (this.lastRequest != null) {
                AppUtils.logEntry(8374649524882498215L, new Object[] { new StringBuffer().append(this.lastRequest).toString() });
            }
        }
    }
    
    /**
     * The body is 9 bytes: a long written by AppUtils.writeLong at offset 0, then a flag byte of 1
     * or 0 at index 8, sent as type 86 through the singleton.
     */
    public static void sendReceipt(final long n, final boolean b) {
        AppUtils.logEntry(-955135947693466193L, new Object[] { new StringBuffer().append(b).toString() });
        final byte[] data;
        AppUtils.writeLong(data = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, (byte)(b ? 1 : 0) }, n, 0);
        getInstance().sendBytes(data, (byte)86);
    }
    
    /**
     * Reads a long at 0, a flag at index 8 (true only for 1) and a long at 9, so the array must
     * reach past index 9. The result goes only to an SmsVerifyScreen; otherwise it is logged and
     * dropped.
     */
    public final void handleCall(final byte[] array) {
        final long long1 = AppUtils.readLong(array, 0);
        final boolean b = array[8] == 1;
        final long long2 = AppUtils.readLong(array, 9);
        AppUtils.logEntry(5884761008416185231L, new Object[] { new StringBuffer().append(b).toString() });
        final Screen currentScreen;
        if ((currentScreen = this.getCurrentScreen()) instanceof SmsVerifyScreen) {
            ((SmsVerifyScreen)currentScreen).onSyncResult(long1, b, long2);
        }
        else {
            AppUtils.logEntry(4092941176293223751L, new Object[0]);
        }
    }
    
    /**
     * Sends type 13 only while pendingNotify is set, and clears it first so one request sends
     * once.
     */
    public final void showNotify() {
        if (this.pendingNotify) {
            this.pendingNotify = false;
            this.sendSimple((byte)13);
        }
    }
    
    /**
     * The session is read once so the null check and the send use the same object; with no session
     * the packet is logged by type and dropped, not queued.
     */
    public final void sendBytes(final byte[] array, final byte b) {
        final SocketConnector session;
        if ((session = this.transport.getSession()) != null) {
            session.send(array, b);
        }
        else {
            AppUtils.logEntry(-358428718612661452L, new Object[] { new StringBuffer().append(b).toString() });
        }
    }
    
    /**
     * Each call starts a new ClientThread with this as its callback; onNetworkChange relies on
     * this to reconnect.
     */
    private void startClientThread() {
        new ClientThread(this, "create LMClient").start();
    }
    
    /**
     * Runs on the caller's thread. The log entry is flushed only when isReadyForSend holds. A new
     * handler gets the bytes and the type byte as flags and runs at once; types with no handler
     * are dropped after createHandler logs them.
     */
    @Override
    public final void dispatchPacket(final byte[] array, final byte b) {
        if (this.isReadyForSend()) {
            AppUtils.logEntry(1865421268052138626L, new Object[] { new StringBuffer().append(b).toString() });
        }
        else {
            AppUtils.logEntryUnflushed(1865421268052138626L, new Object[] { new StringBuffer().append(b).toString() });
        }
        final BaseTask task;
        if ((task = this.createHandler(b)) != null) {
            task.data = array;
            task.flags = b;
            task.run();
        }
    }
    
    // Maps a packet type to the task that handles it
    private BaseTask createHandler(final byte b) {
        // A fresh task per packet means no handler state carries over between packets. Types not
        // listed, such as 1, 3 or 6, reach default.
        switch (b) {
            case 2: {
                return new PacketTask2(this);
            }
            case 4: {
                return new RoutingTask(this);
            }
            case 5: {
                return new UnreadCountTask(this);
            }
            case 10: {
                return new IncomingMessageTask(this);
            }
            case 11: {
                return new OutgoingMessageTask(this);
            }
            case 12: {
                return new NameCacheResetTask(this);
            }
            case 13: {
                return new HotSyncResetTask(this);
            }
            case 17: {
                return new PacketTask17(this);
            }
            case 18: {
                return new StoreDeleteTask(this);
            }
            case 21: {
                return new PacketTask21(this);
            }
            case 22: {
                return new PacketTask22(this);
            }
            case 23: {
                return new StoreInitTask(this);
            }
            case 24: {
                return new PacketTask24(this);
            }
            case 26: {
                return new PacketTask26(this);
            }
            case 27: {
                return new PacketTask27(this);
            }
            case 32: {
                return new PacketTask32(this);
            }
            case 41: {
                return new ContactRemoveTask(this);
            }
            case 47: {
                return new PacketTask47(this);
            }
            case 48: {
                return new PacketTask48(this);
            }
            case 51: {
                return new PacketTask51(this);
            }
            case 52: {
                return new PacketTask52(this);
            }
            case 53: {
                return new PacketTask53(this);
            }
            case 54: {
                return new PacketTask54(this);
            }
            case 55: {
                return new PacketTask55(this);
            }
            case 57: {
                return new PacketTask57(this);
            }
            case 58: {
                return new PacketTask58(this);
            }
            case 59: {
                return new PacketTask59(this);
            }
            case 61: {
                return new PacketTask61(this);
            }
            case 62: {
                return new PacketTask62(this);
            }
            case 70: {
                return new PacketTask70(this);
            }
            case 71: {
                return new PacketTask71(this);
            }
            case 72: {
                return new PacketTask72(this);
            }
            case 75: {
                return new PacketTask75(this);
            }
            case 76: {
                return new PacketTask76(this);
            }
            case 77: {
                return new PacketTask77(this);
            }
            case 80: {
                return new PacketTask80(this);
            }
            case 81: {
                return new PacketTask81(this);
            }
            case 83: {
                return new PacketTask83(this);
            }
            case 84: {
                return new PacketTask84(this);
            }
            case 85: {
                return new ContactRefreshTask(this);
            }
            case 86: {
                return new PacketTask86(this);
            }
            case 87: {
                return new PacketTask87(this);
            }
            case 90: {
                return new PacketTask90(this);
            }
            case 91: {
                return new PacketTask91(this);
            }
            case 93: {
                return new PacketTask93(this);
            }
            case 96: {
                return new PacketTask96(this);
            }
            case 29: {
                return new PacketTask29(this);
            }
            case 30: {
                return new PacketTask30(this);
            }
            case 78: {
                return new PacketTask78(this);
            }
            case 44: {
                return new PacketTask44(this);
            }
            case 99: {
                return new PacketTask99(this);
            }
            case 100: {
                return new CounterUpdateTask(this);
            }
            case 101: {
                return new StoreCheckTask(this);
            }
            case 102: {
                return new PacketTask102(this);
            }
            case 79: {
                return new ReadTimestampTask(this);
            }
            case 105: {
                return new ConnectionCheckTask(this);
            }
            case 106: {
                return new TextMessageTask(this);
            }
            case 108: {
                return new RouteUpdateTask(this);
            }
            case 112: {
                return new SetPriorityTask(this);
            }
            case 114: {
                return new NoopTask(this);
            }
            case 115: {
                return new StringTask(this);
            }
            case 117: {
                return new ReadFlagTask(this);
            }
            case 118: {
                return new FlushTask(this);
            }
            case 104: {
                return new ForwardBytesTask(this);
            }
            case 121: {
                return new ResetDataTask(this);
            }
            case 124: {
                return new ForwardPairTask(this);
            }
            case 119: {
                return new QueueDataTask(this);
            }
            case 122: {
                return new ShowDevResultTask(this);
            }
            case 123: {
                return new DispatchAssTask(this);
            }
            // Unknown types are logged and give null, which dispatchPacket skips.
            default: {
                AppUtils.logEntry(-1718256085077292383L, new Object[] { new StringBuffer().append(b).toString() });
                return null;
            }
        }
    }
    
    /**
     * Sends type 97 with the one-byte body.
     */
    public final void sendRefresh() {
        this.sendSimple((byte)97);
    }
    
    /**
     * The loading mailbox is reset to FALSE before type 96 goes out.
     */
    public final void sendPause() {
        this.loading.exchange(Boolean.FALSE);
        this.sendSimple((byte)96);
    }
    
    /**
     * A 20-byte body with the long written at offset 0; the remaining 12 bytes stay zero.
     */
    public final void sendTimestamp(final long l) {
        final byte[] data;
        AppUtils.writeLong(data = new byte[20], l, 0);
        this.sendBytes(data, (byte)32);
    }
    
    /**
     * Byte 1 is the code and bytes from 2 on are UTF-8 text, decoded only when present, so the
     * array needs at least 2 bytes. A listener gets onMessage for mode 1 and onResult otherwise.
     */
    private void handleReply(final byte[] array, final SyncListener startupScreen, final int mode) {
        final byte b = array[1];
        String decodeUtf8Range = "";
        if (array.length > 2) {
            decodeUtf8Range = AppUtils.decodeUtf8Range(array, 2, array.length - 2, false);
        }
        if (startupScreen != null) {
            if (mode == 1) {
                startupScreen.onMessage(false, b, decodeUtf8Range);
            }
            else {
                startupScreen.onResult(null, false, true, b, decodeUtf8Range);
            }
        }
        else {
            // Without a listener, an error is shown only if describeError gives text, LicenseStore
            // reports ready and premium, and a main screen exists.
            final String describeError;
            if ((describeError = describeError(b, decodeUtf8Range)) == null) {
                return;
            }
            if (!LicenseStore.isReadyAndPremium()) {
                return;
            }
            if (this.mainScreen != null) {
                Dialogs.showAlertWithTitle(LangResources.getString(347), describeError, -2, AlertType.ERROR, this.mainScreen);
            }
        }
    }
    
    /**
     * Maps a reply code to a message: 8 gives null, meaning show nothing. 13 parses s as a long
     * span and formats it; a bad number such as "abc" is logged and falls back to string 593, the
     * same text as code 11. Codes not listed return s unchanged.
     */
    public static String describeError(final byte b, final String s) {
        if (b == 1) {
            return LangResources.getString(353);
        }
        if (b == 4) {
            return LangResources.getStringWithArg(190, s);
        }
        if (b == 8) {
            return null;
        }
        if (b == 12) {
            return LangResources.getStringWithArg(592, s);
        }
        if (b == 11) {
            return LangResources.getString(593);
        }
        if (b == 13) {
            try {
                final long long1;
                return LangResources.getStringWithArg(594, TimeFormatter2.formatSpan((long1 = Long.parseLong(s)), false, true, 60000L));
            }
            catch (NumberFormatException ex) {
                AppUtils.logEntry(-8898492635836751785L, new Object[] { new StringBuffer().append(s).toString() });
                return LangResources.getString(593);
            }
        }
        if (b == 14) {
            return LangResources.getString(591);
        }
        return s;
    }
    
    /**
     * Starts a new background thread for each call.
     */
    private void startImsiCheck() {
        new ImsiCheckThread(this, "imsi/disk check").start();
    }
    
    /**
     * Always closes the current session. Status 0 only logs, with no reconnect; any other status
     * logs it and starts a new client thread, and sends made until then are dropped.
     */
    public final void onNetworkChange(final int status) {
        this.transport.closeSession();
        if (status == 0) {
            AppUtils.logEntry(7305847580057091740L, new Object[0]);
        }
        else {
            AppUtils.logEntry(-4857863992086581805L, new Object[] { new StringBuffer().append(status).toString() });
            this.startClientThread();
        }
    }
    
    /**
     * Dismisses the upgrade panel on an UpgradeScreen or the status indicator on a MainScreen,
     * whichever is current and present, then drops the checker reference.
     */
    public final void onUpgradeResult(final boolean b, final boolean b2, final String s) {
        final Screen currentScreen;
        if ((currentScreen = this.getCurrentScreen()) instanceof UpgradeScreen) {
            final UpgradeScreen upgradeScreen;
            if ((upgradeScreen = (UpgradeScreen)currentScreen).upgradePanel != null) {
                upgradeScreen.upgradePanel.dismiss();
            }
        }
        else {
            final MainScreen mainScreen;
            if (currentScreen instanceof MainScreen && (mainScreen = (MainScreen)currentScreen).statusIndicator != null) {
                mainScreen.statusIndicator.dismiss();
            }
        }
        this.updateChecker = null;
    }
    
    /**
     * A new checker replaces the stored one; it receives the midlet version and reports back to
     * this object.
     */
    public final void startUpdateCheck() {
        final String midletVersion = ContactListMidlet.getInstance().getMidletVersion();
        this.updateChecker = new UpgradeChecker(midletVersion, this);
        this.updateChecker.start();
    }
    
    public final UpgradeChecker getUpdateChecker() {
        return this.updateChecker;
    }
    
    /**
     * Gives 6 when Widget.hasOneKeyBack is set, otherwise 5; other classes reach it through
     * access$400.
     */
    private static int getPlatformCode() {
        if (Widget.hasOneKeyBack) {
            return 6;
        }
        return 5;
    }
    
    /**
     * A null screen falls back to the midlet's startup flow. A non-null reason becomes an
     * "&reason=" fragment, and the installer is handed to a confirm dialog with string 558 instead
     * of being run here.
     */
    public final void installValicert(Screen startupScreenflow, final String s) {
        if (startupScreenflow == null) {
            startupScreenflow = (ContactListMidlet.getInstance().startupScreenflow());
        }
        String string = "";
        if (s != null) {
            string = new StringBuffer("&reason=").append(s).toString();
        }
        final CertInstaller certInstaller = new CertInstaller(this, "install valicert", 1, string, startupScreenflow);
        Dialogs.showConfirm(LangResources.getString(558), certInstaller, startupScreenflow, true);
    }
    
    /**
     * Returns the task without starting it; the caller decides when it runs.
     */
    public final Runnable createCertInstaller(final Screen screen, final String s) {
        return new CertInstallTask(this, "install cert", screen, s);
    }
    
    /**
     * Starts the stat task right away on its own.
     */
    public final void sendCertStat(final String s) {
        new CertOobStatTask(this, "cert oob stat", s).start();
    }
    
    /**
     * The task is stored in pingTask before it starts.
     */
    private void startPingTask() {
        (this.pingTask = new ConnectionListener(this)).start();
    }

    /**
     * Looks up a class by name and turns a ClassNotFoundException into a NoClassDefFoundError with
     * the same message.
     */
    static Class class$(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    /**
     * Puts contactCount back to -1 so the next getContactCount re-reads the size.
     */
    static int resetContactCount(final ChatSessionManager chatSessionManager, final int contactCount) {
        return chatSessionManager.contactCount = -1;
    }
    
    /**
     * The static helpers from here on let other classes in the package read or write this object's
     * private fields and call its private methods.
     */
    static long access$102(final ChatSessionManager chatSessionManager, final long lastActionTime) {
        return chatSessionManager.lastActionTime = lastActionTime;
    }
    
    static int access$202(final ChatSessionManager chatSessionManager, final int stateCounter) {
        return chatSessionManager.stateCounter = stateCounter;
    }
    
    static Favorites setFavoritesOf(final ChatSessionManager chatSessionManager, final Favorites favorites) {
        return chatSessionManager.favorites = favorites;
    }
    
    static int access$400() {
        return getPlatformCode();
    }
    
    static String[] access$502(final ChatSessionManager chatSessionManager, final String[] labels) {
        return chatSessionManager.labels = labels;
    }
    
    static int access$602(final ChatSessionManager chatSessionManager, final int counter2) {
        return chatSessionManager.counter2 = counter2;
    }
    
    static int access$702(final ChatSessionManager chatSessionManager, final int counter4) {
        return chatSessionManager.counter4 = counter4;
    }
    
    /**
     * Hands out the screenActive mailbox that setScreenInternal sets and isReadyForSend reads.
     */
    static Mailbox getKeyLock(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.screenActive;
    }
    
    static boolean isInitialized(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.initialized;
    }
    
    static MainScreen getMainScreenOf(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.mainScreen;
    }
    
    static LocalConnectionHandler getTransportOf(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.transport;
    }
    
    static ChatScreen access$1200(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.chatScreen;
    }
    
    static ChatStore getConnectionOf(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.connection;
    }
    
    static void access$1400(final ChatSessionManager chatSessionManager, final Message message) {
        chatSessionManager.handleMessage(message);
    }
    
    static void access$1500(final ChatSessionManager chatSessionManager) {
        chatSessionManager.checkPendingRequest();
    }
    
    static Hashtable getProfilesOf(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.profiles;
    }
    
    static Hashtable getContactCacheOf(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.contactInfoCache;
    }
    
    static Hashtable getNameCacheOf(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.nameCache;
    }
    
    static Hashtable getDisplayNamesOf(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.displayNames;
    }
    
    /**
     * Passes a reply packet and optional listener to handleReply.
     */
    static void processSync(final ChatSessionManager chatSessionManager, final byte[] array, final SyncListener startupScreen, final int mode) {
        chatSessionManager.handleReply(array, startupScreen, mode);
    }
    
    static void access$2100(final ChatSessionManager chatSessionManager) {
        chatSessionManager.startImsiCheck();
    }
    
    /**
     * Setting this to 0 is what lets checkPendingRequest act.
     */
    static int access$2202(final ChatSessionManager chatSessionManager, final int loginStage) {
        return chatSessionManager.loginStage = loginStage;
    }
    
    static long access$2302(final ChatSessionManager chatSessionManager, final long lastPing) {
        return chatSessionManager.lastPing = lastPing;
    }
    
    static int access$2400(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.loginStage;
    }
    
    static JidSet access$2500(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.recentChats;
    }
    
    static void access$2600(final ChatSessionManager chatSessionManager) {
        chatSessionManager.pauseScreens();
    }
    
    /**
     * The stored action is picked up by the next setScreenInternal call and shown if that call
     * gets a non-null screen.
     */
    static AckMessage access$2702(final ChatSessionManager chatSessionManager, final AckMessage pendingAction) {
        return chatSessionManager.pendingAction = pendingAction;
    }
    
    static TaskQueue access$2800(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.taskQueue;
    }
    
    static String[] access$2900(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.labels;
    }
    
    static int access$3002(final ChatSessionManager chatSessionManager, final int counter0) {
        return chatSessionManager.counter0 = counter0;
    }
    
    static int access$3100(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.counter0;
    }
    
    static int access$3200(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.counter2;
    }
    
    static int access$3300(final ChatSessionManager chatSessionManager) {
        return chatSessionManager.counter4;
    }
}
