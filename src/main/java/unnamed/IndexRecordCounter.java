/*
 * Counts the history index records that follow the one whose key equals id, scanning in file order
 * until a stop record is reached.
 */
package unnamed;

final class IndexRecordCounter extends NetTask {
	private String jid;
	private String id;
	int count;

	public IndexRecordCounter(String jid, String id) {
		this.jid = jid;
		this.id = id;
		count = 0;
	}

	public final boolean run() {
		HistoryFileReader reader = new HistoryFileReader(this.jid, 1);
		boolean matched = false;

		while (reader.hasMoreElements()) {
			IndexRecord indexRecord = reader.readEntry();
			if (indexRecord == null) {
				continue;
			}
			// Since && binds tighter than ||, a record stops the scan if it is marked, or if it is
			// both locked and pinned.
			if (indexRecord.marked || indexRecord.locked
					&& indexRecord.pinned) {
				break;
			} else if (id.equals(indexRecord.key)) {
				matched = true;
			} else if (matched) {
				++count;
			}
		}

		reader.close();
		return true;
	}
}
