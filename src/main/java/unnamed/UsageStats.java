/*
 * Counts message loads and sends, average load latency and bytes moved per network, and persists
 * them in a fixed binary layout. The recording methods are synchronized. For loads and sends they
 * start a background save when the last one is over half an hour old, and that save runs on a
 * SaveTask thread calling writeToFile. toByteArray produces the same layout, and fromBytes and
 * load read it back, so their field order must stay in step with writeTo.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class UsageStats {

	private static String fileName = "usage-stats";

	long okLoads = 0;
	long okSends = 0;
	long failedLoads = 0;
	long failedSends = 0;

	private long timedCount = 0;
	private long averageLatency = 0;

	long rxBytesA = 0;
	long txBytesA = 0;
	long rxBytesB = 0;
	long txBytesB = 0;
	long rxBytesC = 0;
	long txBytesC = 0;
	long rxBytesTotal = 0;
	long txBytesTotal = 0;

	/**
	 * Long.MIN_VALUE means not started; StatsForm shows a placeholder for it.
	 */
	long startTime;

	/**
	 * Zero on a freshly constructed object, so the first recorded load or send after construction
	 * triggers a save.
	 */
	private long lastSaveTime;

	public UsageStats() {
		this(false);
	}

	public UsageStats(boolean startNow) {
		if (startNow) {
			this.startTime = System.currentTimeMillis();
		} else {
			this.startTime = Long.MIN_VALUE;
		}
	}

	/**
	 * Installs the new stats in ConnectionManager and saves at once, which also restarts the save
	 * timer.
	 */
	public static void reset() {
		UsageStats newStats = new UsageStats(true);
		ConnectionManager.getInstance().settings = newStats;
		newStats.scheduleSave();
	}

	private void saveIfStale() {
		long now = System.currentTimeMillis();
		long halfHourMs = 30*60*1000;
		// Saves when more than 1,800,000 ms have passed; addReceived and addSent never run this
		// check.
		if ((now - this.lastSaveTime) > halfHourMs) {
			Object[] args = {};
			long key = -1497484485582237067L;
			AppUtils.logEntry(key, args);
			scheduleSave();
		}
	}

	public synchronized final void recordLoad(Message m) {
		long now = System.currentTimeMillis();
		long takenLoadTime = (now - m.createdTime);
		if (m.timed) {
			// Running integer mean over timed messages: an average of 100 over 2 plus a 160 ms
			// load gives (200+160)/3 = 120. Truncation means an average of 100 over 1 plus a 101
			// ms load stays 100.
			this.averageLatency = (this.averageLatency * this.timedCount + takenLoadTime)
					/ (++this.timedCount);
		}
		// Any nonzero status counts as a failure.
		if (m.status == 0) {
			this.okLoads++;
		} else {
			this.failedLoads++;
		}
		saveIfStale();
	}

	public synchronized final void recordSend(Message m) {
		if (m.status == 0) {
			this.okSends++;
		} else {
			this.failedSends++;
		}
		saveIfStale();
	}

	public synchronized final void addReceived(long length, int networkId,
			boolean isMedia) {
		// Unknown network ids add nothing per network, but media bytes still reach the total.
		switch (networkId) {
		case 0:
			this.rxBytesA += length;
			break;
		case 1:
			this.rxBytesB += length;
			break;
		case 2:
			this.rxBytesC += length;
			break;
		}
		if (isMedia)
			this.rxBytesTotal += length;
	}

	public synchronized final void addSent(long length, int networkId,
			boolean isMedia) {
		switch (networkId) {
		case 0:
			this.txBytesA += length;
			break;
		case 1:
			this.txBytesB += length;
			break;
		case 2:
			this.txBytesC += length;
			break;
		}
		if (isMedia)
			this.txBytesTotal += length;
	}

	private void scheduleSave() {
		// The timestamp is taken before the thread starts, so stale checks stop triggering while
		// this save is pending.
		this.lastSaveTime = System.currentTimeMillis();
		SaveTask saveTask = new SaveTask(this, "usage stats save");
		saveTask.start();
	}

	private void writeToFile() {
		FileConnection fc = null;
		DataOutputStream out = null;
		try {
			String name = AppConstants.privateDirectory + fileName;
			int flags = Connector.READ_WRITE;

			fc = AppUtils.openFileConnection(name, flags);
			// The file is created if absent; each save writes the same 132-byte layout.
			if (!fc.exists()) {
				fc.create();
			}
			out = fc.openDataOutputStream();
			writeTo(out);
		} catch (Exception e) {
			Object[] args = { e.toString() + "" };
			long key = -7495554361111833221L;
			AppUtils.logEntry(key, args);
		} finally {
			AppUtils.closeOutput(out);
			AppUtils.closeConnection(fc);
		}
	}

	private void writeTo(DataOutputStream out) throws IOException {
		// Layout: an int version, then 16 longs, 4 + 128 = 132 bytes in total.
		out.writeInt(2); // version


		out.writeLong(this.okLoads);
		out.writeLong(this.okSends);
		out.writeLong(this.failedLoads);
		out.writeLong(this.failedSends);

		out.writeLong(this.timedCount);
		out.writeLong(this.averageLatency);

		out.writeLong(this.rxBytesA);
		out.writeLong(this.txBytesA);
		out.writeLong(this.rxBytesB);
		out.writeLong(this.txBytesB);
		out.writeLong(this.rxBytesC);
		out.writeLong(this.txBytesC);
		out.writeLong(this.rxBytesTotal); // new in version 2 from here
		out.writeLong(this.txBytesTotal);

		out.writeLong(this.startTime);
		out.writeLong(this.lastSaveTime);
	}

	public final byte[] toByteArray() throws IOException {
		// An initial capacity of 150 bytes covers the 132-byte record.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(150);
		DataOutputStream out = new DataOutputStream(bos);
		writeTo(out);
		byte[] bytes = bos.toByteArray();
		Object[] args = { bytes.length + "" };
		long key = 4611361609717304036L;
		AppUtils.logEntry(key, args);
		out.close();
		bos.close();
		return bytes;
	}

	private static UsageStats readFrom(DataInputStream in) throws IOException {
		UsageStats us = new UsageStats();

		int version = in.readInt();

		us.okLoads = in.readLong();
		us.okSends = in.readLong();
		us.failedLoads = in.readLong();
		us.failedSends = in.readLong();
		us.timedCount = in.readLong();
		us.averageLatency = in.readLong();
		us.rxBytesA = in.readLong();
		us.txBytesA = in.readLong();
		us.rxBytesB = in.readLong();
		us.txBytesB = in.readLong();
		us.rxBytesC = in.readLong();
		us.txBytesC = in.readLong();

		// Version 1 records lack the two total fields, which then read as zero.
		if (version >= 2) {
			us.rxBytesTotal = in.readLong();
			us.txBytesTotal = in.readLong();
		} else {
			us.rxBytesTotal = 0;
			us.txBytesTotal = 0;
		}

		us.startTime = in.readLong();
		us.lastSaveTime = in.readLong();
		return us;
	}

	public static UsageStats fromBytes(byte[] bytes) {
		Object[] logArgs = { bytes.length + "" };
		long key = 2308203969183927929L;
		AppUtils.logEntry(key, logArgs);
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(bis);

			UsageStats usageStats = readFrom(in);
			return usageStats;
		} catch (Exception e) {
			Object[] args = { e.toString() + "" };
			long loadFailed = 3780762818942325301L;
			AppUtils.logEntry(loadFailed, args);
			// Unreadable bytes yield fresh, started stats instead of an error.
			return new UsageStats(true);
		}
	}

	public static UsageStats load() {
			DataInputStream in = null;
			FileConnection fc = null;
			String name = AppConstants.privateDirectory + fileName;
			int flags = Connector.READ;
			try {
				fc = AppUtils.openFileConnection(name, flags);
				// A missing file or a read failure returns unstarted stats with startTime
				// Long.MIN_VALUE.
				if(fc.exists()){
						in = fc.openDataInputStream();
						UsageStats usageStats = readFrom(in);
						return usageStats;

				}
			} catch (Exception e) {
				Object[] args = { e.toString() + "" };
				long loadFailed = 6577063913294326470L;
				AppUtils.logEntry(loadFailed, args);
			} finally {
				AppUtils.closeInput(in);
				AppUtils.closeConnection(fc);
			}

		return new UsageStats();
	}

	static void saveNow(UsageStats us) {
		us.writeToFile();
	}
}
