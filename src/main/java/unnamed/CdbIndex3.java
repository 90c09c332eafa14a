/*
 * Keeps a key-value store built from a base file (CdbIndex), a journal of writes and deletes
 * (Journal) and an optional in-memory index over that journal (RecordIndex), all keyed by
 * serialized bytes. Reads go to the index or the journal and then to the base file, and
 * Journal.resolve combines the two; writes and deletes only touch the journal. merge folds the
 * journal back into a regenerated base file, in several passes through temporary stores when the
 * cursor runs out of memory. Callers balance each ensureOpen with a close; activeCount and
 * activeReadCount decide whether files stay in read mode 1 or write mode 3, and each mode change
 * is mirrored in bit flags given to an optional CdbLock. acquireLock and releaseLock nest journal
 * staging around merge and suspend/resume.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class CdbIndex3 {
	public static final String cdbDirectory = AppConstants.privateDirectory + "cdb/";
	
	private String name;
	/**
	 * Base data file, read when a journal record is missing or needs resolving, and regenerated in
	 * place by merge.
	 */
	private CdbIndex store;
	private Journal table;
	/**
	 * When isIndexed is true, lookups use it instead of reading the journal file, and the journal
	 * is not reopened on mode changes.
	 */
	private RecordIndex indexState;
	/**
	 * Encodes every key; valueCodec encodes values of record types 2 and 3 and decodes values in
	 * get.
	 */
	private ObjectSerializer keyCodec;
	private ObjectSerializer valueCodec;
	/**
	 * Encodes values of record type 1 only; may be null, in which case type 1 puts return false.
	 */
	private final CdbValueCodec serializer;
	private final MemoryBudget config;
	private final CdbLock lock;
	
	private int segmentCount;
	/**
	 * When true, maybeCompact deletes the files instead of merging once the base file exceeds
	 * maxCdbSize; open always passes false.
	 */
	private boolean dispensable;
	/**
	 * Limit on the base file size as reported by CdbIndex.fileSize; zero or less disables forced
	 * merges.
	 */
	private int maxCdbSize;
	private long maxBytes;
	
	/**
	 * Time of the first open and of each successful merge; zero means never opened, the only case
	 * in which the directory is created.
	 */
	private long openedAt;
	private boolean isOpen;
	private boolean destroyed = false;
	
	/**
	 * Number of ensureOpen calls not yet balanced by a close; activeReadCount counts those whose
	 * mode lacked write bit 2.
	 */
	private int activeCount = 0;
	private int activeReadCount = 0;
	/**
	 * Nesting depth of acquireLock; journal staging runs while it is above zero.
	 */
	private int lockCount = 0;
	/**
	 * Mode the files are open in; ensureOpen always sets bit 1, so write users make it 3.
	 */
	private int currentMode;

	/**
	 * Keeps suspend from adding more than one level to lockCount.
	 */
	private final boolean [] suspended = new boolean [1];
	/**
	 * Holds TRUE while lockCount is above zero; merge waits up to five seconds for it to become
	 * FALSE.
	 */
	private final Mailbox suspendedFlag = new Mailbox(Boolean.FALSE);
	/**
	 * Timing totals and counts for get, put and delete; a successful merge resets all of them to
	 * zero.
	 */
	private long getTimeMillis=0;
	private long getCount=0;

	private long putTimeMillis=0;
	private long putCount=0;

	private long deleteTimeMillis=0;
	private long deleteCount=0;
	
	/**
	 * Builds the index, clears its in-memory index when flush is set, and opens it in the given
	 * mode. Exceptions are logged and reported, so the result is null when the constructor throws;
	 * failures inside ensureOpen are handled there and the instance is still returned.
	 */
	public static synchronized CdbIndex3 open (String key, int mode, ObjectSerializer keySerializer, ObjectSerializer valueSerializer, CdbValueCodec valueCoder, int segmentCount, long maxBytes, MemoryBudget config, CdbLock lock, boolean flush, boolean local, int maxCdbSize) {
		CdbIndex3 idx = null;
		try {
			idx = new CdbIndex3 (key, keySerializer, valueSerializer, valueCoder, segmentCount, maxBytes, config, lock, false, maxCdbSize);
			if (flush) idx.indexState.resetIndex();
			idx.ensureOpen (mode);
		} catch (Throwable e) {
			AppUtils.logEntry (3392049896985708966L, new Object []{key + "", e + ""});
			LicenseStore.reportException (true, ("CdbIndex openIndex " + key), e);
		}
		return idx;
	}
	
	/**
	 * Throws RuntimeException for a null or empty key, a missing key or value codec, a
	 * non-positive segmentCount or maxBytes, or dispensable without a positive maxCdbSize; the
	 * first two checks also log the inputs.
	 */
	private CdbIndex3 (String key, ObjectSerializer keyObjectSerializer, ObjectSerializer serializedObjectSerializer, CdbValueCodec serializer, int segmentCount, long maxBytes, MemoryBudget config, CdbLock lock, boolean dispensable, int maxCdbSize) {
		if (key == null || key.length() == 0 || keyObjectSerializer == null || serializedObjectSerializer == null) AppUtils.logEntry (-5887657395300199408L, new Object []{(key + ""), (keyObjectSerializer + ""), (serializedObjectSerializer + "")});
			if (key == null || key.length() == 0 || keyObjectSerializer == null || serializedObjectSerializer == null) throw new RuntimeException ("Cdb Index cannot be created");
		if (segmentCount <= 0 || maxBytes <= 0) AppUtils.logEntry (3293992911839960956L, new Object []{segmentCount + "", (maxBytes + "")});
			if (segmentCount <= 0 || maxBytes <= 0) throw new RuntimeException ("Cdb index cannot be created");
		this.name = key;
		this.keyCodec = keyObjectSerializer;
		this.valueCodec = serializedObjectSerializer;
		this.serializer = serializer;
		this.segmentCount = segmentCount;
		this.maxBytes = maxBytes;
		this.config = config;
		this.lock = lock;
		this.dispensable = dispensable;
		if (this.dispensable) if (maxCdbSize <= 0) throw new RuntimeException ("Cdb index cannot be created with dispensable: true but maxCdbSize: " + maxCdbSize);
		this.maxCdbSize = maxCdbSize;

		this.store = new CdbIndex (key, this.config);
		this.table = new Journal (key, this.serializer, this.config);
		// indexState wraps the same journal, so index and journal stay paired for the life of the
		// object.
		this.indexState = new RecordIndex (this.table, this.config);
	}
	
	/**
	 * Read bit 1 gives flag 1, or 5 when the journal is not indexed and must be read from file;
	 * write bit 2 adds 0xc unless a staging level is held. Example: mode 3, not waiting, unindexed
	 * gives 5 | 12 = 13; mode 3 while waiting and indexed gives 1.
	 */
	private static int buildLockBits (int mode, boolean waiting, boolean indexed) {
		int bits = 0;
		
		if ((mode & 1) != 0) {
			bits = 1;
			if (!indexed) bits = 5;
		}
		if ((mode & 2) != 0) if (!waiting) bits |= 0xc;
		
		return bits;
	}
	
	/**
	 * Counts as one more active user, so callers must follow it with close.
	 */
	private synchronized void reopenForWrite() {
		ensureOpen (3);
	}
		
	public final synchronized void ensureOpen (int mode) {
		Checks.assertState (-568777675838683978L, new Object []{name + ""}, !destroyed);
		
		// A read request still opens in mode 3 when some existing user is a writer: with
		// activeCount 2 and activeReadCount 1, mode 1 becomes 1 | 3 = 3.
		int payment = 0, newMode = mode | ((activeCount > activeReadCount ? 3 : 1));
		boolean hasWaiting = (lockCount > 0);
		boolean indexed = this.indexState.isIndexed();
		
		try {
			if (lock != null) {
				int bits = buildLockBits (newMode, hasWaiting, indexed);
				// payment keeps the granted flags so they can be handed back if opening fails; a
				// timeout only logs and the open goes ahead.
				if (lock.requestLock (name, bits, 5000)) payment = bits;
					else AppUtils.logEntry (4305768683699848969L, new Object []{name + "", mode + "", bits + ""});
			}
			// Counters change before the early return, so even a call that finds the index already
			// open needs a matching close.
			activeCount++;
			if ((mode & 2) == 0) activeReadCount++;
			if (isOpen && currentMode == newMode) return;
			
			long tick = System.currentTimeMillis();
			FileConnection con = null;
			
			try{
				if (openedAt==0 && !(con = AppUtils.openFileConnection (cdbDirectory, Connector.READ_WRITE)).exists()) con.mkdir();
			}catch(Throwable t){
				AppUtils.logEntry (-1452153771843400158L, new Object []{t+""});
			}finally{
				AppUtils.closeConnection (con);
			}
			// The base file is opened only on the transition from closed, and openedAt is stamped
			// then.
			if (!isOpen) {
				this.store.open();
				openedAt = System.currentTimeMillis();
			}
			if (!isOpen || currentMode != newMode) {
				// An indexed journal is served from memory, so only an unindexed one is reopened
				// in the new mode.
				if (!indexed) this.table.reopen (newMode);
				currentMode = newMode;
			}
			tick = System.currentTimeMillis() - tick;
			if (!isOpen) {
				isOpen = true;
			}
		} catch (Throwable t) {
			AppUtils.logEntry (-6547840948310771516L, new Object []{name + "", t + ""});
			LicenseStore.reportException (true, "CdbIndex open", t);
			// Hands back the granted flags, less those the still-open current mode needs, through
			// setLockFlags.
			if (payment != 0) {
				int bits = payment;
				if (this.isOpen) bits &= ~buildLockBits (this.currentMode, hasWaiting, indexed);
				lock.setLockFlags (bits);
			}
		}
	}
	
	/**
	 * Takes one staging level through acquireLock; returns false and does nothing if already
	 * suspended.
	 */
	public final synchronized boolean suspend (int mode) {
		if (!suspended [0]) {
			acquireLock ();
			suspended [0] = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Drops the level taken by suspend and returns whether releaseLock committed the staged
	 * writes; false when not suspended.
	 */
	public final synchronized boolean resume (int mode) {
		if (suspended [0]) {
			boolean released = releaseLock ();
			suspended [0] = false;
			return released;
		}
		return false;
	}
	
	/**
	 * Only the outermost call starts staging, gives up the write flags (flags when not waiting
	 * minus flags when waiting, e.g. 13 & ~1 = 12 for mode 3 indexed) and sets suspendedFlag to
	 * TRUE.
	 */
	private synchronized void acquireLock () {
		if (this.lockCount ++ == 0) {
			this.table.beginStaging ();
			if (this.lock != null) {
				boolean indexed = this.indexState.isIndexed ();
				int bits = buildLockBits (this.currentMode, false, indexed) & ~buildLockBits (this.currentMode, true, indexed);
				lock.setLockFlags (bits);
			}
			suspendedFlag.exchange (Boolean.TRUE);
		}
	}
	
	/**
	 * The outermost release requests the full flags for the current mode again, waiting up to ten
	 * seconds, then commits staged writes and returns that result. A release that drives the count
	 * negative is logged and the count reset to zero.
	 */
	private synchronized boolean releaseLock () {
		boolean committed = false;
		if (-- this.lockCount == 0) {
			if (this.lock != null && this.isOpen) {
				boolean indexed = this.indexState.isIndexed ();
				int bits = buildLockBits (this.currentMode, false, indexed);
				if (!lock.requestLock (name, bits, 10000)) AppUtils.logEntry (-5016942647890747254L, new Object []{name + "", bits + ""});
			}
			committed = this.table.commitStaging ();
		} else if (!Checks.checkState (-8748380293321621923L, new Object []{name + ""}, (lockCount >= 0))) {
			lockCount = 0;
		}
		// Lets a merge blocked in suspendedFlag.waitFor proceed.
		if (lockCount == 0) suspendedFlag.exchange (Boolean.FALSE);
		return committed;
	}
	
	public final String getName(){
		return name;
	}
	
	/**
	 * Builds the in-memory index over the journal while holding the unindexed read flag, then
	 * returns the flags an indexed journal no longer needs and closes the journal file, since
	 * lookupValue uses indexState once indexed. Example: mode 1 requests 5 and then passes 5 & ~1
	 * = 4 to setLockFlags. Does nothing if not open or the lock request times out.
	 */
	public final synchronized void compact() {
		if (!Checks.checkState (-2788416060738266708L, new Object []{name + ""}, isOpen)) return;
		boolean hasLock = (lockCount > 0);
		if (lock != null) {
			int bits = buildLockBits (this.currentMode, hasLock, false);
			if (!lock.requestLock (name, bits, 5000)) {
				AppUtils.logEntry (7413391052397681131L, new Object []{name + "", bits + ""});
				return;
			}
		}
		long tick = System.currentTimeMillis();
		this.table.reopen (currentMode);
		this.indexState.buildIndex();
		tick = System.currentTimeMillis() - tick;
		AppUtils.logEntry (3014564277463239094L, new Object []{name + "", tick + ""});
		if (lock != null) {
			int bits = buildLockBits (this.currentMode, hasLock, false) & ~buildLockBits (this.currentMode, hasLock, true);
			lock.setLockFlags (bits);
		}			
		this.table.close();
	}
	
	/**
	 * Returns null both when the key is absent and when serializing, lookup or decoding throws,
	 * since errors are logged and swallowed.
	 */
	public final synchronized Object get (Object k) {
		try{
		long t = System.currentTimeMillis();
		Scheduler.getInstance().tick();
		byte[] keyAsBytes = this.keyCodec.serialize (k);
		byte[] bytes = lookupValue (keyAsBytes);
		Object ret = bytes != null ? this.valueCodec.deserialize(bytes) : null;
		t = System.currentTimeMillis() - t;
		getTimeMillis += t;
		getCount += 1;
		return ret;
		}catch(Throwable t){
			AppUtils.logEntry(1003969751262833440L, new Object[]{name+"", t+""});
			LicenseStore.reportException(true, ("CdbIndex get "+name), t);
		}
		return null;
	}
	
	/**
	 * Finds the journal record through indexState when indexed, otherwise by reading the journal
	 * file. The base file is read only when there is no record or the record needsResolve;
	 * otherwise resolve receives a null indexValue.
	 */
	private synchronized byte[] lookupValue(byte[] keyAsBytes){
		Checks.assertState (5403475649534952149L, new Object []{name + ""}, this.isOpen);
		
		CacheEntry2 wr = null;
		boolean indexed;
		long t = System.currentTimeMillis();
		synchronized (this.indexState) {
			if (indexed = this.indexState.isIndexed()) wr = this.indexState.lookup(keyAsBytes);
		}
		if (!indexed) {
			this.table.reopen (currentMode);
			wr = this.table.read(keyAsBytes);
		}
		t = System.currentTimeMillis() - t;
		t = System.currentTimeMillis();
		byte[] indexValue = null;
		if (wr == null || wr.needsResolve()) {
			t = System.currentTimeMillis();
			indexValue = this.store.get(keyAsBytes);
		}
		byte[] resolvedBytes = this.table.resolve (indexValue, wr);
		return resolvedBytes;
	}
	
	public final synchronized boolean put(Object k, Object v) {
		return putInternal ((byte) 2, k, v);
	}
	
	/**
	 * Serializes key and value and writes one journal record; type 1 encodes through the
	 * CdbValueCodec, other types through valueCodec. A null key or value returns false, as does
	 * any exception after logging.
	 */
	private synchronized boolean putInternal (byte recordType, Object k, Object v){
		try{
		long tick = System.currentTimeMillis();
		Checks.assertState(4475333394851385514L, new Object[] {name+""}, isOpen);

		if(k == null || v == null) return false;
		byte[] keyAsBytes = this.keyCodec.serialize (k);
		byte[] valueAsBytes;
		if (recordType == 1) {
			if (!Checks.checkState (1285254635209434478L, new Object[]{name + ""}, (this.serializer != null))) return false;
			valueAsBytes = this.serializer.serialize(v);
		}else{
			valueAsBytes = this.valueCodec.serialize (v);
		}
		boolean ret = writeRecord (recordType, keyAsBytes, valueAsBytes);
		tick = System.currentTimeMillis() - tick;
		putTimeMillis += tick;
		putCount += 1;
		return ret;
		}catch(Throwable t){
			AppUtils.logEntry(1832237474488733612L, new Object[]{name+"", t+""});
			LicenseStore.reportException(true, ("CdbIndex put "+name), t);
		}
		return false;
	}
	
	/**
	 * Rejects an empty key or a null value, but an empty value array is written. When open only
	 * for reading it reopens for writing and closes again in finally, which balances the extra
	 * user even if the write throws.
	 */
	private synchronized boolean writeRecord (byte recordType, byte [] keyAsBytes, byte [] valueAsBytes) {
		Checks.assertState (5009688883489592527L, new Object[]{name + ""}, (this.isOpen));
		if (keyAsBytes == null || keyAsBytes.length == 0 || valueAsBytes == null) return false;
		
		if (table!=null){
			boolean shouldCompact = false;
			try{
				if((currentMode & 2)==0){ // read mode
					reopenForWrite ();
					shouldCompact = true;
				}
				// The journal may have been closed by compact or a mode change, so it is reopened
				// before each write.
				this.table.reopen (currentMode);
				this.table.write2 (recordType, keyAsBytes, valueAsBytes);
			}finally{
				if (shouldCompact) close();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * shouldEncode true writes type 3 through valueCodec; false writes type 1 through the
	 * CdbValueCodec.
	 */
	public final synchronized boolean putWithMode (Object k, Object v, boolean shouldEncode) {
		return putInternal ((shouldEncode ? (byte) 3 : (byte) 1), k, v);
	}
	
	/**
	 * Returns false for a null key or on an exception; otherwise true once deleteRecord returns.
	 */
	public final synchronized boolean delete(Object k){
		try{
		long tick = System.currentTimeMillis();
		Checks.assertState(-798815061061721529L, new Object[]{name+""}, isOpen);

		if(k == null){
			return false;
		}
		byte[] keyAsBytes = this.keyCodec.serialize(k);
		deleteRecord(keyAsBytes);
		tick = System.currentTimeMillis() - tick;
		deleteTimeMillis += tick;
		deleteCount+=1;
		return true;
		}catch(Throwable t){
			AppUtils.logEntry(1513923378116158089L, new Object[]{name+"", t+""});
			LicenseStore.reportException(true, ("CdbIndex delete "+name), t);
			return false;
		}
	}
	
	/**
	 * Appends the key alone to the journal with append2, using the same temporary write reopen as
	 * writeRecord.
	 */
	private synchronized boolean deleteRecord (byte [] keyAsBytes) {
		Checks.assertState (-2421158242992266205L, new Object [] {name + ""}, (this.isOpen));
		if (keyAsBytes == null || keyAsBytes.length == 0) return false;
		boolean shouldCompact = false;
		try {
			if ((this.currentMode & 2) == 0) {
				reopenForWrite ();
				shouldCompact = true;
			}
			this.table.reopen (this.currentMode);
			this.table.append2 (keyAsBytes);
		} finally {
			if (shouldCompact) close();
		}
		return true;
	}
	
	/**
	 * Sums journal and backup file sizes and applies only the empty-journal and locked-journal
	 * checks of canOperate, logging each refusal.
	 */
	public final boolean shouldCompact (boolean accessThreadNotBusy, boolean tableUnlocked, boolean compactionNotInProgress) {
		long journalSize = AppUtils.getFileSizeQuiet(this.table.getJournalPath()) + AppUtils.getFileSizeQuiet(this.table.getBackupPath());
		elapsedSinceOpen();
		return canOperate(journalSize, false, false, true);
	}
	
	/**
	 * Refuses, in this order, an empty or missing journal, a connected controller, a busy
	 * controller and a locked journal; verbose logs the reason.
	 */
	private boolean canOperate (long thisJournalSize, boolean checkConnection, boolean checkReadBusy, boolean verbose) {
		if (thisJournalSize <= 0) {
			if (verbose) AppUtils.logEntryUnflushed (1125948680878584698L, new Object [] {this.name + ""});
			return false;
		}
		if (checkConnection && MainController.getInstance ().isConnected ()) {
			if (verbose) AppUtils.logEntryUnflushed (1048148011729337451L, new Object [] {this.name + ""});
			return false;
		}
		if (checkReadBusy && MainController.getInstance ().isBusy ()) {
			if (verbose) AppUtils.logEntryUnflushed (-3864543094389836709L, new Object [] {this.name + ""});
			return false;
		}
		if (this.table.locked) {
			if (verbose) AppUtils.logEntryUnflushed (3334981747219263649L, new Object [] {this.name + ""});
			return false;
		}
		return true;
	}
	
	/**
	 * A dispensable index whose base file exceeds maxCdbSize is wiped and reopened instead of
	 * merged. Otherwise merge runs only when canOperate allows, with bypassLogging passed as its
	 * verbose flag; with maxCdbSize 0 forceMerge stays false whatever the file size.
	 */
	public final void maybeCompact (boolean bypassLogging) {
		if(this.dispensable){
			CdbIndex currentStore = this.store;
			long dataSize = currentStore.fileSize ();
			if (dataSize > this.maxCdbSize) {
				rebuildIndex();
				return;
			}
		}
		long thisJournalSize = AppUtils.getFileSizeQuiet(this.table.getJournalPath());
		long tick = elapsedSinceOpen();
		if (!canOperate (thisJournalSize, true, true, bypassLogging)) return;
		CdbIndex currentStore = this.store;
		boolean forceMerge = this.maxCdbSize > 0 && currentStore.fileSize () > this.maxCdbSize;
		AppUtils.logEntryUnflushed (2845401329271181822L, new Object []{this.name + "", thisJournalSize + "", this.segmentCount + "", tick + "", (this.maxBytes + ""), (forceMerge + ""), currentStore.fileSize () + ""});
		merge (false, forceMerge);
	}
	
	private long elapsedSinceOpen () {
		return System.currentTimeMillis() - openedAt;
	}
	
	/**
	 * Force-closes, deletes the journal and base journal files, then reopens in the old mode. The
	 * close counts the caller as a reader when the mode lacked write bit 2, exactly as ensureOpen
	 * counts it, so the counters end where they started.
	 */
	private synchronized void rebuildIndex() {
		AppUtils.logEntryUnflushed (1033370283214606496L, new Object [] {this.dispensable + "", (this.maxCdbSize + ""), (this.store.fileSize () + "")});
		boolean wasOpen = this.isOpen;
		int mode = this.currentMode;
		if (wasOpen) closeInternal ((mode & 2) == 0, true);
		AppUtils.deleteFile (Journal.buildPrimaryPath (this.name));
		AppUtils.deleteFile (CdbIndex.journalPath(this.name));
		if (wasOpen) ensureOpen (mode);
	}
	
	/**
	 * Sets the base file's swap state without running a step.
	 */
	public final void switchStep(int step) {
		AppUtils.logEntry(6782023902943732763L, new Object[]{name +"", step+""});
		this.store.setState(step);
	}
	
	/**
	 * Advances the base file's swap states, where step 4 means done. A closed index only records
	 * the step, turning 4 into 0. An open one runs a step other than 4 and adopts the resulting
	 * state; if that state is 4, or 4 was requested, step 4 runs too and the journal and in-memory
	 * index are dropped. The result never falls below the request: asking for 2 returns 2 if the
	 * run fails and 3 if it reaches state 3.
	 */
	public final int swapIndex(int step){
			if(!isOpen) {
				String message = "CdbIndex "+name+" got index swap request for step "+step+" on closed index";
				AppUtils.doNothing();
			}
			// isOpen is checked again under the monitor because the first check runs outside it.
			synchronized(this){
				if(!isOpen){
					if(step == 4) step = 0;
					this.store.setState(step);
					return step;
				}
			}
			// index is open
			if (step != 4) {
				String message = "CdbIndex "+name+" got index swap request for step "+step+": executing locally";
				AppUtils.doNothing();
			} else {
				String message = "CdbIndex "+name+" got remote index swap done";
				AppUtils.doNothing();
			}
			int target = step;
			// Steps run under the base file's own lock, not this object's monitor.
			synchronized(this.store.getLock()) {
				if (step != 4 && this.store.runStep(step)) step = this.store.getState();
				if(step == 4){
					if(this.store.runStep(step)) step = this.store.getState();
					this.table.invalidate();
					this.indexState.resetIndex();
				}
			}
			return Math.max (step, target);		
	}
	
	/**
	 * Folds the journal into a regenerated base file and returns true only when finishRegeneration
	 * succeeds, or at once for an empty journal. It opens for writing if needed, fails if the
	 * journal is already locked, waits up to five seconds for other staging to end, then holds a
	 * staging level itself while scanning.
	 */
	public final boolean merge (boolean bypassLogging, boolean canForceMerge) {
				int mode = 0, lockHeld = 0;
				CdbIndex currentStore = this.store;
				CdbIndex segmentStore = currentStore;

				try {
					// mode = 1 records that this call opened for writing and must close in
					// finally.
					if (!this.isOpen || (this.currentMode & 2) == 0) {
						reopenForWrite ();
						mode = 1;
					}
					AppUtils.logEntryUnflushed(-1822679823340689711L, new Object[]{this.name+""});
					long tick = System.currentTimeMillis();
					this.table.reopen (this.currentMode);
					if(this.table.endOffset() <= 0){
						AppUtils.logEntry(-3167901293521827227L, new Object[]{this.name+""});
						return true;
					}
					if (!this.table.tryLock ()) {
						AppUtils.logEntry(-8346051740944088134L, new Object[]{this.name+""});
						return false;
					}
					if (this.lock != null) {
						int lc = this.lockCount;
						// Another holder of a staging level is notified through the lock so it can
						// release before merge takes its own.
						if (lc > 0) {
							AppUtils.logEntry(4488575832463459878L, new Object[]{this.name+""});
							lock.notifyLockWait (this.name);
							if (!this.suspendedFlag.waitFor (Boolean.FALSE, 5000)) AppUtils.logEntry (6995031286070562826L, new Object [] {this.name + ""});
						}
					}
					lockHeld = 1;
					// Writes arriving during the merge go to staging, and the later releaseLock
					// commits them.
					acquireLock ();
					int offset = 0;
					do {
						if (offset != 0) AppUtils.logEntry(-6522669482787570611L, new Object[]{this.name+"", offset+""});
						segmentStore.startRegeneration();
						RecordReader2 r = null;
						// The memory limit is 0 when PlatformDetector.ashaPlatform is set and 5120
						// otherwise.
						r = this.table.cursor (offset, true, false, (PlatformDetector.ashaPlatform ? 0 : 5120));						

						int delta = 0;

						while(r.hasMoreElements()){
							CacheEntry2 rd;
							// Records with a missing or empty key are skipped; format 0 is only
							// counted, format 2 stores its secondary bytes directly, and other
							// formats are resolved against currentStore, dropping empty results.
							if ((rd = r.readNext ()) != null && rd.primary != null && rd.primary.length != 0) {
								if (rd.format == 0) {
									delta++;
								} else if (rd.format == 2) {
									if (rd.secondary != null) {
										segmentStore.add (rd.primary, rd.secondary);
										delta++;
									}
								} else {
									byte [] indexValue = currentStore.get (rd.primary);
									byte [] resolvedBytes = this.table.resolve (indexValue, rd);
									if (resolvedBytes != null && resolvedBytes.length > 0) {
										segmentStore.add (rd.primary, resolvedBytes);
										delta++;
									}
								}
							}
						}
						
						AppUtils.logEntryUnflushed (6603269281360634423L, new Object [] {this.name + "", delta + ""});
						
						// On the first pass of a forced merge old base entries are not copied, so
						// the new file holds only what the journal yields; otherwise each base
						// entry with non-empty key and value whose key the cursor did not record
						// is carried over.
						if (canForceMerge && currentStore == this.store) {
							AppUtils.logEntryUnflushed (-4277721190310315173L, new Object [] {this.name + ""});
						} else {
							int transfers = 0;
							try {
								RecordReader reader = currentStore.iterator ();
								while (reader.hasMoreElements ()) {
									reader.readNext();
									// ByteArrayKey compares by content, so a journal key hides a
									// base entry with equal bytes.
									if (reader.key != null && reader.key.length > 0 && reader.value != null && reader.value.length > 0 && !r.seen.containsKey (new ByteArrayKey (reader.key))) {
										try {
											segmentStore.add (reader.key, reader.value);
											transfers++;
										} catch (IOException e) {
											AppUtils.logEntry (-6495867827845689274L, new Object[]{new String(this.name), e});
											throw e;
										}
									}
								}
							} catch (IOException e) {
								AppUtils.logEntry (-7340662000817602770L, new Object[]{new String(this.name), e});
								throw e;
							}							
							AppUtils.logEntryUnflushed (6981996914855791932L, new Object [] {this.name + "", transfers + ""});
						}
						// The live base file stays open; only temporary sources are closed here.
						if (currentStore != this.store) currentStore.close();
						currentStore = null;
						// A cursor stopped by its memory limit before the journal end resumes from
						// its offset next pass, with old entries read from a temporary store
						// created by segmentStore.
						if(r.isMemoryFull() && !r.isAtEnd()){
							offset = r.getOffset ();
							AppUtils.logEntry(-4213654450490332684L, new Object[]{this.name+"", offset+""});
							if ((currentStore = segmentStore.createTempJournal()) == null) {
								AppUtils.logEntry(6787050636768076547L, new Object[]{this.name+""});
								return false;
							}
							currentStore.open();
						}
					} while (currentStore != null);

					// On failure the journal is unlocked without commit and the staging level
					// dropped; lockHeld is cleared first so finally does not release it twice.
					if (!segmentStore.finishRegeneration(this.lock, bypassLogging)) {
						AppUtils.logEntry(7648547910928308191L, new Object[]{this.name+""});
						if (!this.table.unlock (false)) AppUtils.logEntry(-5686692514118532072L, new Object[]{this.name+""});
						lockHeld = 0;
						releaseLock ();
						return false;
					}
					if (!this.table.unlock (true)) AppUtils.logEntry(-5686692514118532072L, new Object[]{this.name+""});
					lockHeld = 0;
					releaseLock ();
					// A successful merge restarts the elapsed-time measure and clears all
					// operation statistics.
					this.openedAt = System.currentTimeMillis();
					tick = this.openedAt - tick;
					AppUtils.logEntryUnflushed(-2035496042083271813L, new Object[] {this.name+"", (tick + "")});
					this.getTimeMillis = 0;
					this.getCount = 0;
					this.putTimeMillis = 0;
					this.putCount = 0;
					this.deleteTimeMillis = 0;
					this.deleteCount = 0;
					return true;
				} catch (IOException e) {
					AppUtils.logEntry (-7226660421768692895L, new Object[]{new String (this.name), e});
					return false;
				}finally{
					// Runs on every exit: closes a leftover temporary source, unlocks the journal,
					// aborts regeneration, releases a staging level still held and closes the
					// write open taken at the start.
					if (currentStore != null && currentStore != segmentStore) currentStore.close();
					this.table.unlock (false);
					this.store.abortRegeneration ();
					if (lockHeld != 0) releaseLock ();
					if (mode != 0) close();
				}
	}
	
	/**
	 * Drops one user counted as a writer; closeInternal clamps activeReadCount down if it then
	 * exceeds activeCount.
	 */
	public final synchronized void close(){
		this.closeInternal(false, false);
	}
	
	/**
	 * open says the departing user was a reader; force closes files regardless of remaining users.
	 * Flags the current mode holds beyond what remaining users need go back to the lock: mode 3,
	 * indexed, with only readers left releases 13 & ~1 = 12.
	 */
	private synchronized void closeInternal(boolean open, boolean force){
		this.activeCount--;
		if (open) this.activeReadCount--;
		AppUtils.logEntry (7691920255260300139L, new Object []{this.name + "", this.activeCount + "", this.activeReadCount + "", (force + "")});

		// A destroyed index only updates its counters.
		if (this.destroyed) return;
		int mode = (this.activeCount > this.activeReadCount ? 3 : 1);
		boolean hasWaiting = (this.lockCount > 0);
		boolean indexed = this.indexState.isIndexed();
		if (!force && lock != null && mode != currentMode) {
			int bits = buildLockBits (this.currentMode, hasWaiting, indexed) & ~buildLockBits (mode, hasWaiting, indexed);
			lock.setLockFlags (bits);
		}
		
		// Inconsistent counts are logged and reset rather than thrown on.
		if (!Checks.checkState (-367172768137710866L, new Object []{this.name + ""}, this.activeReadCount <= this.activeCount)) this.activeReadCount = this.activeCount;
		if (!Checks.checkState (-4400608070141651348L, new Object []{this.name + ""}, this.activeCount >= 0)) this.activeCount = this.activeReadCount = 0;
		
		// Files close when the last user leaves or on force, and an indexed journal's in-memory
		// index is discarded with them.
		if (force || this.activeCount == 0) {
			if (this.isOpen) {
				this.store.close();
				this.table.close ();
				if (indexed) {
					this.table.invalidate ();
					this.indexState.discardIndex();
				}
				this.isOpen = false;
			}
		} else if (mode != currentMode) {
			if (!indexed) this.table.reopen (mode);
			currentMode = mode;
		}
	}
	
	/**
	 * Closes everything regardless of active users and marks the index destroyed, after which
	 * ensureOpen fails its state assertion.
	 */
	public final synchronized void destroy () {
		AppUtils.logEntry (-9101368671863958462L, new Object []{this.name + "", this.activeCount + "", this.activeReadCount + "", (this.isOpen + "")});
		if (this.isOpen) {
			this.store.close ();
			this.table.close ();
			this.table.invalidate ();
			this.indexState.discardIndex ();
			this.isOpen = false;
		}
		this.destroyed = true;
	}
}
