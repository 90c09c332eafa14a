package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

public abstract class SyncJob extends SafeThread implements ConnectionListener2 {

	private String sessionKey;

	protected int pendingCount = 0;

	protected int batchCount = 0;

	protected SyncListener listener;

	protected final Cache entryStore;

	protected Favorites retryState = new Favorites();

	protected boolean retryEnabled = false;

	protected String[] pendingKeys = null;

	protected String name2;
	protected boolean pinned = false;
	protected boolean readOnly = false;
	protected boolean flagged = false;

	private final Vector pendingEntries = new Vector(54);
	private int pendingBytes = 0;

	private Object lock = new Object();

	// progress counters
	public int sentCount = 0;

	protected int ackCount = 0;

	protected int expectedAck = 0;

	// ack tracking counters
	private int errorCode;
	private int appliedCount;
	private int skippedCount;
	private int missingCount;

	// sync state shared by all sync jobs, only one runs at a time
	private static int currentState = 0;

	private static WeakReference currentInstance = null;


	protected static synchronized boolean setSyncState(int state) {

		if (state != 0) {
			if (SyncJob.currentState == 0) {
				SyncJob.currentState = state;
				return true;
			}

		} else {
			SyncJob.currentState = 0;

			SyncJob.class.notifyAll();
			return true;
		}
		return false;
	}

	public static int getSyncState() {
		return SyncJob.currentState;
	}

	public static synchronized void waitForSyncState(String caller) {

		while (SyncJob.currentState != 0) {
			AppUtils.logEntry(-7464218171414929363L, new Object[] { new StringBuffer().append(caller).toString(), new StringBuffer().append(SyncJob.currentState).toString()});
			try {
				SyncJob.class.wait();
			}
			catch (Throwable t) {
				AppUtils.logEntry(4263897275640907296L, new Object[] { new StringBuffer().append(caller).toString(), t });
			}
		}

		AppUtils.logEntry(3225848556972859346L, new Object[] { new StringBuffer().append(caller).toString() });
	}

	protected static synchronized void setCurrent(SyncJob sync) {
		SyncJob.currentInstance = new WeakReference(sync);
	}

	public static synchronized SyncJob getCurrent() {

		if (!(SyncJob.currentState == 2 || SyncJob.currentState == 3) || currentInstance == null) {
			return null;
		}

		return (SyncJob)currentInstance.get();
	}

	public SyncJob(SyncListener listener, Cache store, String key) {

		this(AppState.currentTimeString(), listener, store, key);
	}

	public SyncJob(String txn, SyncListener listener, Cache store, String key) {

		super("sync");

		this.name2 = txn;
		this.listener = listener;
		this.entryStore = store;
		this.sessionKey = key;
	}

	public final boolean isDone() {
		return this.readOnly;
	}

	public boolean canRetry() {
		return false;
	}

	public boolean isSilent() {
		return false;
	}

	protected final boolean submitBatch(int recordCount, boolean wait, boolean dropProtected, Vector oldTimestamps,
                                        Vector oldProtocols, boolean dropBroadcast) {

		// reset state
		this.errorCode = 0;
		this.missingCount = 0;
		this.skippedCount = 0;
		this.appliedCount = 0;

		if (!MainController.getInstance().sendSync(this.name2, recordCount, wait, dropProtected, this.pinned, this.readOnly, this.flagged, oldTimestamps, oldProtocols, dropBroadcast)) {
			this.errorCode = -3;

			return false;
		}
		this.sentCount++;

		return true;
	}

	protected final int awaitAck(int newTimestamp) {

		long deadline = System.currentTimeMillis() + 600000;

		synchronized (this.lock) {
			while (this.ackCount <= newTimestamp && this.errorCode == 0) {

				long remaining;

				if ((remaining = deadline - System.currentTimeMillis()) < 0) {
					long elapsed = 600000L - remaining;

					AppUtils.logEntry(-1583992632238284704L, new Object[] {new StringBuffer().append(elapsed).toString(), new StringBuffer().append(this.ackCount).toString() });

					return -2;
				}

				try {
					this.lock.wait(remaining);

				} catch (Throwable t) {
					AppUtils.logEntry(3062344882378490156L, new Object[] { t});
				}
			}
		}

		AppUtils.logEntry(3693863777490015603L, new Object[] { new StringBuffer().append(newTimestamp).toString(), new StringBuffer().append(this.errorCode).toString(), new StringBuffer().append(this.appliedCount).toString(), new StringBuffer().append(this.skippedCount).toString(), new StringBuffer().append(this.missingCount).toString() });

		// clear queued entries, whether or not the transaction succeeded
		this.clearEntries();

		return this.errorCode;
	}

	public final void recordSend(int oldTimestamp) {

		Checks.check(-3961698082311562666L, new Object[] {new StringBuffer().append(oldTimestamp).toString(), new StringBuffer().append(this.expectedAck).toString() }, oldTimestamp == this.expectedAck);

		this.expectedAck = oldTimestamp + 1;
	}

	public final void onAck(int newTimestamp, int statusCode) {

		synchronized (this.lock) {
			if (newTimestamp != this.ackCount) {
				AppUtils.logEntry(9132915910804625732L, new Object[] { new StringBuffer().append(newTimestamp).toString(), new StringBuffer().append(this.ackCount).toString()});

				if (statusCode == 0)
					statusCode = -1;
			}

			if (statusCode != 0) {
				this.errorCode = statusCode;
			} else
				this.ackCount++;

			this.lock.notifyAll();
		}
	}

	public final boolean isAborted() {

		return this.errorCode == -3;
	}

	public final void onStateChanged(int newTimestamp, boolean success) {

		if (newTimestamp != 0) {
			if (this.sentCount != 0) {

				AppUtils.logEntry(3100060575026131461L, new Object[0]);

				synchronized (this.lock) {
					if (this.expectedAck == this.sentCount) {
						AppUtils.logEntry(4447637585339352314L, new Object[] { new StringBuffer().append(this.sentCount).toString() });
						return;
					}

					if (this.errorCode != 0) {
						AppUtils.logEntry(723868431499740280L, new Object[] { new StringBuffer().append(this.errorCode).toString() });
						return;
					}

					this.errorCode = -3;

					this.lock.notifyAll();
				}
			}
		}
	}

	protected final boolean acquireTicket() {

		// set timeout
		long timeout = ((this.readOnly) ? 60000 : 300000);

		if (!ConnectionManager.getInstance().waitForState("sync", false, true, timeout)) {
			this.errorCode = -3;
			return false;
		}

		return true;
	}

	protected final boolean addEntry(int recordIndex, CachedRecord record, Vector oldTimestamps) throws IOException {

		// get index
		String key = record.keys[recordIndex];
		String jid;

		if ((jid = this.entryStore.validKey(key)) == null)
			return false;

		// get entry
		SyncEntry entry;

		if ((entry = this.findEntry(jid, false)) == null) {
            entry = new SyncEntry(record);

			this.pendingBytes += entry.data.length + 4;

            // add size of the index keys
            String[] allKeys = entry.keys;

            for (int i = 0; i < allKeys.length; ++i) {

                String k = allKeys[i];
                if ((k = this.entryStore.validKey(k)) != null)
                    this.pendingBytes += (k.length() << 1) + 4;
            }
		}

		// add entry
		this.pendingEntries.addElement(entry);

		// add jid
		oldTimestamps.addElement(jid);

		return true;
	}

	private void clearEntries() {

		this.pendingBytes = 0;
		this.pendingEntries.removeAllElements();
	}

	protected final boolean isFull() {

		return (this.pendingBytes >= 5120);
	}

	private SyncEntry findEntry(String pkey, boolean remove) {

		int sz = pendingEntries.size();

		for (int idx = sz - 1; idx >= 0; --idx) {

			// compare key
			SyncEntry entry = (SyncEntry)pendingEntries.elementAt(idx);

			String[] keys = entry.keys;

			// compare with all key entries (can be more than one)
			for(int i = 0; i < keys.length; i++) {

				if (!AppUtils.stringsDiffer(keys[i], pkey)) {
					if (remove)
						this.pendingEntries.removeElementAt(idx);
					return entry;
				}
			}
		}

		return null;
	}

	public final boolean syncEntry(String jid, String jkey, boolean added) throws IOException, SyncException {

        Callback2 value;
		SyncEntry entry;

        // sync info
        if ((entry = this.findEntry(jkey, true)) != null)
            value = entry.getEntry(jkey);
        else
            value = null;

        // no jid provided by the server
        if (jid == null || jid.length() == 0) {

            if (!this.entryStore.hasEntry(jkey, "")) {
                AppUtils.logEntry(-903404234441313453L, new Object[] { new StringBuffer().append(jkey).toString() });
                return false;

            } else {
				this.missingCount++;
				return true;
			}

		} else if (this.pendingKeys != null)
			this.entryStore.isFreshWithSuffix(this.pendingKeys, jid, jkey);

        // no queued entry for this key
        if (value == null) {
            AppUtils.logEntry(6508171112435096965L, new Object[] { new StringBuffer().append(jkey).toString() });

			if (added)
				this.appliedCount++;
			else
				this.skippedCount++;

            return true;
        }

		if (added) {
			this.retryState.add(jid);

			if(this.retryEnabled) {
				this.retryState.mark(jid);
			}
		}

        // write entry
        if (!this.entryStore.putWithCallback(jid, value, added)) {
            AppUtils.logEntry(-7703933012594017673L, new Object[] { new StringBuffer().append(AppUtils.maskJid(jid)).toString() });
            return false;
        }

        // add current state to index
        if (!this.entryStore.hasEntry(jkey, jid)) {
            AppUtils.logEntry(-7118275661973427204L, new Object[] { new StringBuffer().append(AppUtils.maskJid(jid)).toString() });
            return false;
        }

		if (added)
			this.appliedCount++;
		else
			this.skippedCount++;

        this.onSynced();

        return true;
	}

	protected void onSynced() {

	}

    public static void writeLine(OutputStream out, String str) throws IOException {

		out.write(AppUtils.encodeUtf8(str, false));
	}

	public static int computeBackoff(int elapsed, int period) {

		int stages = elapsed / period;

		int t = 0;
		int base = 50;

		for(int i = 0; i < stages; ++i) {
			t += base;
			base /= 2;
		}

		return t + (elapsed % period) * base / period;
	}
}
