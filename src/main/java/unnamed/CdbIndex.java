package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The constant database (cdb) file of an index: the records that the
 * journal of the index has been merged into.
 *
 * <p>File layout, all ints little-endian:</p>
 * <pre>
 * [header: 256 x (table offset: 4, slot count: 4)]
 * [records: (key length: 4, value length: 4, key, value) ...]
 * [256 hash tables: slot count x (key hash: 4, record offset: 4)]
 * </pre>
 * <p>The hash of a key picks its table ({@code hash & 0xff}) and the first
 * slot to look at ({@code (hash >>> 8) % slots}); taken slots are probed in
 * turn and a slot with record offset 0 ends the search.</p>
 *
 * <p>The file is never changed in place. A regeneration writes a new file:
 * {@link #startRegeneration()} starts it, {@link #add(byte[], byte[])}
 * appends the records (to a temporary file) and
 * {@link #finishRegeneration(CdbLock, boolean)} writes the header, the
 * records and the hash tables out and swaps the new file in for the
 * current one.
 * The swap goes in steps (see {@link #runStep(int)}) so that the other
 * process that has the index open can let go of the file and reload it.</p>
 */
public final class CdbIndex {
	/** Size of the header: 256 table offsets and slot counts. */
	private static final int headerSize = 2048;

	private final String name;
	private final String path;
	private final MemoryBudget config;
	/** True for a file written during a merge, which is deleted on close. */
	private final boolean temporary;
	/** Guards the file and the swap state. */
	private final Object lock = new Object();

	/** Connection to the current file, or null while closed or let go of. */
	private FileConnection file;
	/** Table offsets and slot counts read from the header of the current file. */
	private int[] header;
	/** Offset of the first hash table: the end of the records. */
	private int dataStart;

	/** Step of the file swap, 0 when no swap is going on. */
	private int state = 0;
	/** Set when the other process answers a swap step. */
	private boolean answered;

	// The new file while regenerating.
	private FileConnection tempFile;
	private BufferedOut tempStream;
	private DataOutputStream tempOut;
	private int tempOffset;
	private int[] tempHashes;
	private int[] tempOffsets;
	private int tempCount;

	public CdbIndex(String name, MemoryBudget config) {
		this(name, journalPath(name), config, false);
	}

	private CdbIndex(String name, String path, MemoryBudget config, boolean temporary) {
		this.name = name;
		this.path = path;
		this.config = config;
		this.temporary = temporary;
	}

	/** The path of the cdb file of the named index. */
	public static String journalPath(String name) {
		return CdbIndex3.cdbDirectory + "cdb_" + name;
	}

	/** The cdb hash of the bytes: h = 5381, then h = (h * 33) ^ b for each byte. */
	public static int hash(byte[] bytes) {
		int h = 5381;
		for (int i = 0; i < bytes.length; i++) {
			h = ((h << 5) + h) ^ (bytes[i] & 0xff);
		}
		return h;
	}

	/** Reads a little-endian int. */
	public static int readInt(DataInputStream in) throws IOException {
		int b0 = in.readUnsignedByte();
		int b1 = in.readUnsignedByte();
		int b2 = in.readUnsignedByte();
		int b3 = in.readUnsignedByte();
		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}

	/** Writes a little-endian int. */
	public static void writeInt(DataOutputStream out, int value) throws IOException {
		out.write(value & 0xff);
		out.write((value >>> 8) & 0xff);
		out.write((value >>> 16) & 0xff);
		out.write((value >>> 24) & 0xff);
	}

	public static long toUnsignedLong(int value) {
		return value & 0xffffffffL;
	}

	private static int intAt(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
	}

	private static void putInt(byte[] b, int off, int value) {
		b[off] = (byte) value;
		b[off + 1] = (byte) (value >>> 8);
		b[off + 2] = (byte) (value >>> 16);
		b[off + 3] = (byte) (value >>> 24);
	}

	static Object lockOf(CdbIndex cdb) {
		return cdb.lock;
	}

	static String pathOf(CdbIndex cdb) {
		return cdb.path;
	}

	static int headerSizeOf(CdbIndex cdb) {
		return headerSize;
	}

	static int dataStartOf(CdbIndex cdb) {
		return cdb.dataStart;
	}

	static MemoryBudget lockManagerOf(CdbIndex cdb) {
		return cdb.config;
	}

	public final Object getLock() {
		return lock;
	}

	/** Opens the current file and reads its header. A missing file reads as empty. */
	public final void open() throws IOException {
		synchronized (lock) {
			if (file != null) {
				return;
			}
			FileConnection fc = AppUtils.openFileConnection(path, Connector.READ);
			try {
				header = readHeader(fc);
			} catch (IOException e) {
				AppUtils.closeConnection(fc);
				throw e;
			}
			file = fc;
			dataStart = 0;
			for (int t = 0; t < 256; t++) {
				int offset = header[t << 1];
				if (offset != 0 && (dataStart == 0 || offset < dataStart)) {
					dataStart = offset;
				}
			}
		}
	}

	private static int[] readHeader(FileConnection fc) throws IOException {
		int[] result = new int[512];
		if (!fc.exists() || fc.fileSize() < headerSize) {
			return result;
		}
		byte[] raw = new byte[headerSize];
		InputStream in = null;
		try {
			in = fc.openInputStream();
			if (AppUtils.readInto(in, raw) != headerSize) {
				throw new IOException("cdb header cut short");
			}
		} finally {
			AppUtils.closeInput(in);
		}
		for (int i = 0; i < 512; i++) {
			result[i] = intAt(raw, i << 2);
		}
		return result;
	}

	/** Closes the current file; a temporary file is deleted. */
	public final void close() {
		synchronized (lock) {
			AppUtils.closeConnection(file);
			file = null;
			header = null;
			dataStart = 0;
			if (temporary) {
				AppUtils.deleteFile(path);
			}
		}
	}

	/** The size of the current file, 0 if there is none. */
	public final long fileSize() {
		return AppUtils.getFileSizeQuiet(path);
	}

	/** An iterator over the records of the current file. */
	public final RecordReader iterator() throws IOException {
		return new RecordReader(this, true);
	}

	/**
	 * Looks the key up in the current file.
	 *
	 * @return the value stored for the key, or null if there is none
	 */
	public final byte[] get(byte[] key) {
		synchronized (lock) {
			FileConnection fc = file;
			int[] hdr = header;
			boolean ownConnection = false;
			try {
				if (fc == null) {
					// let go of for a swap, or not opened: read without keeping the file
					fc = AppUtils.openFileConnection(path, Connector.READ);
					ownConnection = true;
					hdr = readHeader(fc);
				}
				int h = hash(key);
				int t = (h & 0xff) << 1;
				int tableOffset = hdr[t];
				int slots = hdr[t + 1];
				if (slots <= 0) {
					return null;
				}
				int slot = (h >>> 8) % slots;
				byte[] pair = new byte[8];
				for (int n = 0; n < slots; n++) {
					readAt(fc, tableOffset + (slot << 3), pair);
					int recordOffset = intAt(pair, 4);
					if (recordOffset == 0) {
						return null;
					}
					if (intAt(pair, 0) == h) {
						byte[] value = readValue(fc, recordOffset, key);
						if (value != null) {
							return value;
						}
					}
					slot = (slot + 1) % slots;
				}
				return null;
			} catch (IOException e) {
				AppUtils.logEntry(-3370151406331453946L, new Object[] {name, String.valueOf(toUnsignedLong(hash(key))), e});
				return null;
			} finally {
				if (ownConnection) {
					AppUtils.closeConnection(fc);
				}
			}
		}
	}

	private static void readAt(FileConnection fc, int offset, byte[] into) throws IOException {
		InputStream in = null;
		try {
			in = fc.openInputStream();
			AppUtils.skipFully(in, offset);
			if (AppUtils.readInto(in, into) != into.length) {
				throw new IOException("cdb read past end at " + offset);
			}
		} finally {
			AppUtils.closeInput(in);
		}
	}

	/** Reads the value of the record at the offset if its key is the given one, else null. */
	private static byte[] readValue(FileConnection fc, int offset, byte[] key) throws IOException {
		InputStream in = null;
		DataInputStream din = null;
		try {
			in = fc.openInputStream();
			AppUtils.skipFully(in, offset);
			din = new DataInputStream(in);
			int keyLength = readInt(din);
			int valueLength = readInt(din);
			if (keyLength != key.length) {
				return null;
			}
			if (valueLength < 0) {
				throw new IOException("cdb record at " + offset + " has length " + valueLength);
			}
			byte[] k = new byte[keyLength];
			din.readFully(k);
			if (AppUtils.bytesDiffer(k, key)) {
				return null;
			}
			byte[] value = new byte[valueLength];
			din.readFully(value);
			return value;
		} finally {
			AppUtils.closeInput(din);
			AppUtils.closeInput(in);
		}
	}

	// -------------------------------------------------------------- regeneration

	/** Starts writing a new file, after the current one. */
	public final void startRegeneration() throws IOException {
		synchronized (lock) {
			closeWriter(true);
			boolean started = false;
			try {
				tempFile = AppUtils.openFileConnection(path + ".tmp", Connector.READ_WRITE);
				if (tempFile.exists()) {
					tempFile.truncate(0);
				} else {
					tempFile.create();
				}
				tempStream = new BufferedOut(256, tempFile, 0, config);
				tempOut = new DataOutputStream(tempStream);
				// the records go after the header, which is written when the file is finished
				tempOffset = headerSize;
				tempHashes = new int[64];
				tempOffsets = new int[64];
				tempCount = 0;
				started = true;
			} finally {
				if (!started) {
					closeWriter(true);
				}
			}
		}
	}

	/** Appends a record to the new file. */
	public final void add(byte[] key, byte[] value) throws IOException {
		synchronized (lock) {
			if (tempOut == null) {
				throw new IOException("cdb " + name + " is not regenerating");
			}
			writeInt(tempOut, key.length);
			writeInt(tempOut, value.length);
			tempOut.write(key);
			tempOut.write(value);
			if (tempCount == tempHashes.length) {
				int[] hashes = new int[tempCount << 1];
				int[] offsets = new int[tempCount << 1];
				System.arraycopy(tempHashes, 0, hashes, 0, tempCount);
				System.arraycopy(tempOffsets, 0, offsets, 0, tempCount);
				tempHashes = hashes;
				tempOffsets = offsets;
			}
			tempHashes[tempCount] = hash(key);
			tempOffsets[tempCount] = tempOffset;
			tempCount++;
			tempOffset += 8 + key.length + value.length;
		}
	}

	/**
	 * Writes the new file out whole: the header, the records written so far
	 * and the hash tables. The file is written from start to end, as some
	 * connections cut a file where a write into it starts.
	 */
	private void writeTables() throws IOException {
		tempOut.close();
		tempOut = null;
		tempStream = null;

		int[] counts = new int[256];
		for (int i = 0; i < tempCount; i++) {
			counts[tempHashes[i] & 0xff]++;
		}
		// record numbers sorted by table
		int[] first = new int[257];
		for (int t = 0; t < 256; t++) {
			first[t + 1] = first[t] + counts[t];
		}
		int[] next = new int[256];
		System.arraycopy(first, 0, next, 0, 256);
		int[] order = new int[tempCount];
		for (int i = 0; i < tempCount; i++) {
			order[next[tempHashes[i] & 0xff]++] = i;
		}
		byte[] head = new byte[headerSize];
		int offset = tempOffset;
		for (int t = 0; t < 256; t++) {
			putInt(head, t << 3, offset);
			putInt(head, (t << 3) + 4, counts[t] << 1);
			offset += counts[t] << 4;
		}

		FileConnection target = AppUtils.openFileConnection(path + ".new", Connector.READ_WRITE);
		BufferedOut bout = null;
		DataOutputStream out = null;
		InputStream in = null;
		boolean written = false;
		try {
			if (target.exists()) {
				target.truncate(0);
			} else {
				target.create();
			}
			bout = new BufferedOut(256, target, 0, config);
			out = new DataOutputStream(bout);
			out.write(head);

			// the records
			in = tempFile.openInputStream();
			byte[] buffer = new byte[1024];
			int copied = 0;
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				copied += n;
			}
			AppUtils.closeInput(in);
			in = null;
			if (copied != tempOffset - headerSize) {
				throw new IOException("cdb " + name + " records cut short: " + copied + " of " + (tempOffset - headerSize));
			}

			// the hash tables
			for (int t = 0; t < 256; t++) {
				int slots = counts[t] << 1;
				if (slots == 0) {
					continue;
				}
				int[] table = new int[slots << 1];
				for (int j = first[t]; j < first[t + 1]; j++) {
					int r = order[j];
					int h = tempHashes[r];
					int slot = (h >>> 8) % slots;
					while (table[(slot << 1) + 1] != 0) {
						slot = (slot + 1) % slots;
					}
					table[slot << 1] = h;
					table[(slot << 1) + 1] = tempOffsets[r];
				}
				for (int i = 0; i < table.length; i++) {
					writeInt(out, table[i]);
				}
			}
			out.flush();
			out.close();
			out = null;
			bout = null;

			tempFile.delete();
			AppUtils.closeConnection(tempFile);
			tempFile = target;
			written = true;
		} finally {
			AppUtils.closeInput(in);
			AppUtils.closeOutput(out);
			AppUtils.closeOutput(bout);
			if (!written) {
				try {
					if (target.exists()) {
						target.delete();
					}
				} catch (IOException e) {
					AppUtils.logEntry(-4719915823404577396L, new Object[] {name, e});
				}
				AppUtils.closeConnection(target);
			}
		}
	}

	/**
	 * Finishes the new file written so far and sets it aside, so that a next
	 * regeneration can read from it while writing another new file.
	 *
	 * @return the finished file (to be opened), or null on failure
	 */
	public final CdbIndex createTempJournal() {
		synchronized (lock) {
			if (tempOut == null) {
				return null;
			}
			String segmentPath = path + ".seg";
			try {
				writeTables();
				AppUtils.deleteFile(segmentPath);
				tempFile.rename(AppUtils.getFileName(segmentPath));
				closeWriter(false);
				return new CdbIndex(name, segmentPath, config, true);
			} catch (IOException e) {
				AppUtils.logEntry(8330245136914516342L, new Object[] {name, e});
				closeWriter(true);
				return null;
			}
		}
	}

	/**
	 * Finishes the new file and swaps it in for the current one.
	 *
	 * @param remote the locks of the other process that has the index open, or null
	 * @param bypassLogging true to leave the swap out of the log
	 * @return true if the new file is now the current one
	 */
	public final boolean finishRegeneration(CdbLock remote, boolean bypassLogging) {
		boolean swapped;
		synchronized (lock) {
			if (tempOut == null) {
				return false;
			}
			try {
				writeTables();
			} catch (IOException e) {
				AppUtils.logEntry(-6240637411553227014L, new Object[] {name, e});
				closeWriter(true);
				return false;
			}

			// ask the other process to let go of the current file and wait for its answer
			state = 1;
			answered = false;
			if (remote != null && remote.hasLock(name, 1)) {
				long end = System.currentTimeMillis() + 5000L;
				long left;
				try {
					while (!answered && (left = end - System.currentTimeMillis()) > 0) {
						lock.wait(left);
					}
				} catch (InterruptedException e) {
					// go on without the answer
				}
				if (!answered) {
					AppUtils.logEntry(2478541330279215569L, new Object[] {name});
				}
			}
			int records = tempCount;
			runStep(1);
			swapped = runStep(2);
			if (!swapped) {
				closeWriter(true);
			}
			runStep(3);
			if (!bypassLogging) {
				AppUtils.logEntry(-1092744286105582871L, new Object[] {name, String.valueOf(swapped), String.valueOf(records)});
			}
		}
		// tell the other process to load the file in place now
		if (remote != null) {
			remote.hasLock(name, 4);
		}
		synchronized (lock) {
			state = 0;
		}
		return swapped;
	}

	/** Drops the new file being written, if any. */
	public final void abortRegeneration() {
		synchronized (lock) {
			closeWriter(true);
		}
	}

	private void closeWriter(boolean delete) {
		AppUtils.closeOutput(tempOut);
		AppUtils.closeOutput(tempStream);
		tempOut = null;
		tempStream = null;
		if (tempFile != null && delete) {
			try {
				if (tempFile.exists()) {
					tempFile.delete();
				}
			} catch (IOException e) {
				AppUtils.logEntry(-4719915823404577396L, new Object[] {name, e});
			}
		}
		AppUtils.closeConnection(tempFile);
		tempFile = null;
		tempHashes = null;
		tempOffsets = null;
		tempCount = 0;
	}

	// -------------------------------------------------------------- swap steps

	public final int getState() {
		synchronized (lock) {
			return state;
		}
	}

	/** Sets the swap step, as answered by the other process. */
	public final void setState(int step) {
		synchronized (lock) {
			state = step;
			answered = true;
			lock.notifyAll();
		}
	}

	/**
	 * Runs a step of the file swap:
	 * 1 lets go of the current file (then 2),
	 * 2 puts the finished new file in place of the current one (then 3),
	 * 3 opens the file in place (then 4),
	 * 4 opens the file in place after the other process swapped it (then 0).
	 *
	 * @return true if the step was run
	 */
	public final boolean runStep(int step) {
		synchronized (lock) {
			switch (step) {
				case 1:
					AppUtils.closeConnection(file);
					file = null;
					header = null;
					state = 2;
					return true;
				case 2:
					if (tempFile == null || tempOut != null) {
						return false;
					}
					try {
						AppUtils.closeConnection(file);
						file = null;
						if (!AppUtils.deleteFile(path)) {
							return false;
						}
						tempFile.rename(AppUtils.getFileName(path));
					} catch (IOException e) {
						AppUtils.logEntry(-2307360591366734075L, new Object[] {name, e});
						return false;
					}
					AppUtils.closeConnection(tempFile);
					tempFile = null;
					tempHashes = null;
					tempOffsets = null;
					state = 3;
					return true;
				case 3:
				case 4:
					AppUtils.closeConnection(file);
					file = null;
					header = null;
					try {
						open();
					} catch (IOException e) {
						AppUtils.logEntry(5135398190926839730L, new Object[] {name, String.valueOf(step), e});
						return false;
					}
					state = step == 3 ? 4 : 0;
					return true;
				default:
					return false;
			}
		}
	}
}
