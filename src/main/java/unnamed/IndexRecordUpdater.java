/*
 * Flags one history index record in place: forRemove sets its pinned flag, forUpdate sets its
 * locked flag, and run rewrites the matching record at the reader's position. The constructor
 * checks its arguments and resolves a display name for the jid through one of two controllers,
 * chosen by app state. After run, getPosition returns the value read after the last entry
 * examined, and an update also stores that value as the contact's last-seen value.
 */
package unnamed;

final class IndexRecordUpdater extends NetTask {
	private String jid;
	private String id;
	private int mode;
	private ChatEntry contact;
	private long position;
	private boolean initialized;
	private String key;

	public static IndexRecordUpdater forRemove(String jid, String id) {
		return new IndexRecordUpdater(jid, id, 1, null);
	}

	public static IndexRecordUpdater forUpdate(String jid, String id,
			ChatEntry contact) {
		return new IndexRecordUpdater(jid, id, 2, contact);
	}

	private IndexRecordUpdater(String jid, String id, int mode,
			ChatEntry contact) {
		// Rejects a null jid or id, and any mode other than 1 or 2.
		if (jid == null) {
			throw new NullPointerException(
					"IndexRecordUpdater ctor: jid cannot be null");
		} else if (id == null) {
			throw new NullPointerException(
					"IndexRecordUpdate ctor: id cannot be null");
		} else if (mode != 2 && mode != 1) {
			throw new IllegalArgumentException(
					("IndexRecordUpdate ctor: invalid mode: " + mode));
		} else {
			this.jid = jid;
			this.id = id;
			this.mode = mode;
			this.contact = contact;
			this.initialized = true;

			if (this.initialized) {
				if (AppState.isStateOne()) {
					MainController mainController = MainController
							.getInstance();
					this.key = mainController.getDisplayName(jid);
				} else {
					ChatSessionManager chatSessionManager = ChatSessionManager
							.getInstance();
					this.key = chatSessionManager.resolveDisplayName(
							jid, true);
				}
			}
		}
	}

	public final boolean run() {
		HistoryFileReader historyReader = new HistoryFileReader(this.jid, 2);

		while (historyReader.hasMoreElements()) {
			IndexRecord indexRecord = historyReader.readEntry();
			// Taken after each read; on a match, this same value is where writeEntry rewrites the
			// record and what the contact receives.
			this.position = historyReader.getRemaining();
			// A null entry ends the run with false, unlike a key that never matches, which still
			// returns true.
			if (indexRecord == null) {
				historyReader.close();
				return false;
			}
			if (indexRecord.key.equals(this.id)) {
				if (this.mode == 2) {
					indexRecord.locked = true;
				} else if (this.mode == 1) {
					indexRecord.pinned = true;
				}

				historyReader.writeEntry(this.position, indexRecord);
				historyReader.close();
				if (this.mode == 2 && this.contact != null) {
					this.contact.setLastSeen(this.position);
				}
				return true;
			}
		}
		historyReader.close();
		return true;
	}

	public final long getPosition() {
		return this.position;
	}
}
