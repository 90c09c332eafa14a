/*
 * Decides whether to upload the app's log files after a problem and, when allowed, builds an
 * upload of the background and foreground logs. createReporter first sends a throttled environment
 * event. It then gates the upload on a shared twelve-hour slot, on the stored last-check time or
 * force, on the app state and on a fixed cutoff timestamp, writing diagnostic dumps to the log
 * either way. A returned reporter owns one Uploader, can take extra attachments, and starts it
 * either directly or after a 60-second wait on a separate thread.
 */
package unnamed;

import java.util.Vector;

public final class CrashLogReporter {
	/**
	 * Shared by every caller under lock. It starts at -1, so the first slot request succeeds.
	 */
	private static long lastCheckTime = -1L;
	private static long lastUploadTime = -1L;
	private static final Object lock = new Object();
	private final Uploader uploader;

	public static void sendCrashLog(boolean immediate,
			String reason, String platform,
			Runnable callback, boolean force) {
		sendCrashLogDelayed(immediate, reason, platform, callback, force, 0L);
	}

	/**
	 * delayMs is passed on as the lastCheckedTime slot argument, so a value equal to the last
	 * granted slot time bypasses the twelve-hour wait.
	 */
	public static void sendCrashLogDelayed(boolean immediate,
			String reason, String platform,
			Runnable callback, boolean force,
			long delayMs) {
		CrashLogReporter reporter = createReporter(reason, platform,
				callback, force, delayMs);
		if (reporter != null) {
			reporter.startUpload(immediate);
		}
	}

	public static long acquireCheckSlot() {
		return tryAcquireSlot(0L);
	}

	// Returns the current time when twelve hours have passed since the last
	// slot or the caller holds the last slot; otherwise 0.
	private static long tryAcquireSlot(long lastCheckedTime) {
		synchronized (lock) {
			long now = System.currentTimeMillis();
			// With lastCheckTime at its initial -1, the difference exceeds the window, so the
			// first request is granted.
			if (now - lastCheckTime < 43200000L
					&& lastCheckedTime != lastCheckTime) {
				return 0L;
			}
			lastCheckTime = now;
			return now;
		}
	}

	public static void sendEnvironmentInfo(String reason, String platform) {
		try {
			long now = System.currentTimeMillis();
			// Allows at most one environment event per two hours (7200000 ms). The time is stored
			// before sending, so a failed send still uses up the window.
			if (now - lastUploadTime < 7200000L) {
				return;
			}
			lastUploadTime = now;
			MetricBatch bundle = MetricsManager.getInstance().newBatch();
			EnvironmentEvent request = new EnvironmentEvent();
			request.platform = MetricsManager.encode(platform);
			request.reason = MetricsManager.encode(reason);
			request.send(bundle);
		} catch (Throwable error) {
		}
	}

	public static CrashLogReporter create(String reason, String platform,
			Runnable callback, boolean force) {
		return createReporter(reason, platform, callback, force, 0L);
	}

	private static CrashLogReporter createReporter(String reason, String platform,
			Runnable callback, boolean force, long lastCheckedTime) {
		sendEnvironmentInfo(reason, platform);

		long now = System.currentTimeMillis();
		long lastCheckedTime2 = LicenseStore.getLastCheckTime();
		// tryAcquireSlot runs first and unconditionally, so this call records a new slot time even
		// when later checks cancel the upload.
		boolean shouldUpload = tryAcquireSlot(lastCheckedTime) != 0L
				&& (now - lastCheckedTime2 >= 43200000L || force);
		boolean hasActiveSession = false;
		boolean hasActivePeripheral = true;

		// Only state one, or state two with a ready transport, counts as an active session. An
		// upload also needs notifications to be off, which is read here from the controller or the
		// session manager.
		if (AppState.isStateOne()) {
			hasActiveSession = true;
			hasActivePeripheral = MainController.getInstance().isNotifyEnabled();
		} else if (AppState.isStateTwo()) {
			ChatSessionManager sessionManager = ChatSessionManager.getInstance();
			if (sessionManager.isTransportReady()) {
				hasActiveSession = true;
				hasActivePeripheral = sessionManager.notifyEnabled;
			}
		}

		if (!hasActiveSession || hasActivePeripheral) {
			shouldUpload = false;
		}

		boolean expired = false;
		// Past this fixed millisecond timestamp, the upload is always refused.
		if (System.currentTimeMillis() > 1493055106452L) {
			expired = true;
			shouldUpload = false;
		}

		AppUtils.logEntry(4583031773772863661L,
				new Object[] { new StringBuffer().append(
						AppUtils.getLogState()).toString() });

		// The dumps below run whether or not an upload follows, so every call writes this
		// diagnostic state to the log.
		if (AppState.isNotStateThree()
				&& !AppState.isStateOne()) {
			try {
				Host.dumpState();
				ImageSprite.dumpStats(shouldUpload);
			} catch (Throwable error) {
				AppUtils.logEntry(-4256094713840674814L, new Object[] { error });
			}
		}

		CdbIndexFactory2 sessionHandler = null;
		if (AppState.isStateOne()) {
			sessionHandler = MainController.getInstance().getSessionHandler();
		} else if (AppState.isStateTwo()) {
			sessionHandler = ChatSessionManager.getInstance().peekConfig();
		}

		if (sessionHandler != null) {
			MemoryBudget memoryBudget = sessionHandler.getConfig();
			if (memoryBudget != null) {
				memoryBudget.dump(true);
			} else {
				AppUtils.logRecord(-1938674225127142573L, new Object[0]);
			}
		} else {
			AppUtils.logRecord(1268600652406052801L, new Object[0]);
		}

		SafeThread.dumpThreads();

		if (AppState.isStateOne()) {
			StoredReceiptStore storedReceiptStore = MainController.getInstance().storedReceipts;
			if (storedReceiptStore != null) {
				AppUtils.logRecord(6765173758871990959L,
						new Object[] {
								new StringBuffer().append(
										storedReceiptStore.timestamps.summary())
										.toString(),
								new StringBuffer().append(
										storedReceiptStore.cache.summary())
										.toString(),
								new StringBuffer()
										.append(storedReceiptStore.cache
												.size()).toString() });
			}

			if (MainController.getInstance().chatSession != null) {
				AppUtils.logRecord(0L, new Object[] {
						MainController.getInstance().chatSession.describe(),
				});
			}

			MediaCache mediaCache = MainController.getInstance().mediaCache;
			SendQueue sendQueue = SendQueue.getInstance();
			ChatDatabase chatDatabase = MainController.getInstance().chatDb;

			if (mediaCache != null) {
				AppUtils.logRecord(7409851521609096070L,
						new Object[] {
								new StringBuffer().append(
										mediaCache.cacheBytes)
										.toString(),
								new StringBuffer()
										.append(mediaCache
												.size())
										.toString() });
			}
			if (sendQueue != null) {
				AppUtils.logRecord(7601949302173935198L,
						new Object[] {
								new StringBuffer().append(
										sendQueue.queuedBytes)
										.toString(),
								new StringBuffer()
										.append(sendQueue
												.size())
										.toString() });
			}
			if (chatDatabase != null) {
				AppUtils.logRecord(613416498392225747L,
						new Object[] {
								new StringBuffer().append(
										chatDatabase.getPendingBytes())
										.toString() });
			}
		}

		// Refusals are logged by cause in a fixed order: no session, then notifications on, then
		// the cutoff, and only then the slot or time check.
		if (!hasActiveSession) {
			AppUtils.logEntry(2624276019062959695L, new Object[] {});
			return null;
		}
		if (hasActivePeripheral) {
			AppUtils.logEntry(7995090851852026175L, new Object[] {});
			return null;
		}
		if (expired) {
			AppUtils.logEntry(8403178316463938773L, new Object[] {});
			return null;
		}
		if (!hasActiveSession) {
			AppUtils.logEntry(2624276019062959695L, new Object[] {});
			return null;
		}
		if (hasActivePeripheral) {
			AppUtils.logEntry(7995090851852026175L, new Object[] {});
			return null;
		}
		if (expired) {
			AppUtils.logEntry(8403178316463938773L, new Object[] {});
			return null;
		}
		if (!shouldUpload) {
			AppUtils.logEntry(3317315844496207097L,
					new Object[] { new StringBuffer().append(
							TimeFormatter2.formatFullDateTime(lastCheckedTime2))
							.toString() });
			return null;
		}

		// A failure to record this upload time cancels the reporter.
		try {
			PrivacyStore.record(10, now);
		} catch (Exception error) {
			AppUtils.logEntry(3292040487074931209L, new Object[] { error });
			return null;
		}

		if (reason != null && reason.length() != 0) {
			AppUtils.logRecord(
					-3801977022666302540L,
					new Object[] { new StringBuffer().append(reason)
							.toString() });
		}
		if (platform != null && platform.length() != 0) {
			AppUtils
					.logRecord(-7302587251778995447L,
							new Object[] { new StringBuffer().append(platform)
									.toString() });
		}

		// force becomes the constructor's dryRun flag, which adds the forced=true query parameter.
		return new CrashLogReporter(force, callback);
	}

	private CrashLogReporter(boolean dryRun, Runnable callback) {
		String fgLogPath = new StringBuffer().append(
				AppUtils.getLogDirectory()).append(
				"FG-WhatsAppLog.txt").toString();
		String bgLogPath = new StringBuffer().append(
				AppUtils.getLogDirectory()).append(
				"BG-WhatsAppLog.txt").toString();
		String oldFgLogPath = AppUtils.addOldSuffix(fgLogPath);
		String oldBgLogPath = AppUtils.addOldSuffix(bgLogPath);
		String accountId = LicenseStore.getAccountId();
		Vector params = new Vector();
		if (accountId != null) {
			params.addElement(new StringBuffer("from=").append(accountId)
					.toString());
		}
		if (dryRun) {
			params.addElement("forced=true");
		}

		// The first parameter is joined to the base address with one separator character, and each
		// later parameter with another.
		String uploadUrl = AppUtils.readResourceBytes(
				AppConstants.encodedValueB);
		for (int i = 0; i < params.size(); i++) {
			uploadUrl = new StringBuffer()
					.append(uploadUrl)
					.append(String
							.valueOf(i == 0 ? new StringBuffer()
									.append((char) 63) : new StringBuffer()
									.append((char) 38))).toString();
			uploadUrl = new StringBuffer().append(uploadUrl)
					.append(String.valueOf(params.elementAt(i))).toString();
		}

		Uploader uploaderImpl;
		// The background logs, older file first, form the main upload, and the callback runs when
		// that upload completes. The foreground pair is attached as a second part.
		uploaderImpl = new CrashLogUploader(this, uploadUrl,
				"file", "BG-WhatsAppLog.txt",
				"text/plain", new String[] { oldBgLogPath,
						bgLogPath },
				new Vector(), new Vector(), callback);

		uploaderImpl.attach(new String[] {
				oldFgLogPath, fgLogPath }, 0L, -1L,
				"file", "FG-WhatsAppLog.txt",
				"text/plain");

		uploader = uploaderImpl;
	}

	/**
	 * The attachment index returned by attach is used only to pass a range of 0 to 200000 for that
	 * part.
	 */
	public final void addAttachment(String filePath, String fieldName,
			String contentType) {
		int attachmentIndex = uploader
				.attach(new String[] { filePath }, 0L, -1L,
						"attachment", fieldName, contentType);
		uploader.setRange(attachmentIndex, 0, new long[] {
				0L, 200000L });
	}

	/**
	 * With immediate set, the upload runs on a DelayedCrashUpload thread that waits 60 seconds
	 * first. Otherwise start is called directly.
	 */
	public final void startUpload(boolean immediate) {
		Uploader uploaderImpl = uploader;
		if (immediate) {
			DelayedCrashUpload delayedCrashUpload;
			delayedCrashUpload = new DelayedCrashUpload(this,
					"delayed crashlog upload", uploaderImpl);
			delayedCrashUpload.start();
		} else {
			uploaderImpl.start();
		}
	}
}
