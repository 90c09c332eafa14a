package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads the 64-byte {@link IndexRecord}s of a chat's index file from the
 * newest (the end of the file) to the oldest, and can write a record back
 * in place.
 */
final class HistoryFileReader {
	private static final int recordSize = 64;

	private final String jid;
	private FileConnection file;
	/** Bytes before the records still to be read: the offset of the last record read. */
	private long remaining;

	/**
	 * @param jid the chat
	 * @param mode 1 to read the records, 2 to also write them back
	 */
	public HistoryFileReader(String jid, int mode) {
		this.jid = jid;
		try {
			file = AppUtils.openFileConnection(FileCache.indexFilePath(jid), mode == 2 ? Connector.READ_WRITE : Connector.READ);
			remaining = file.exists() ? file.fileSize() : 0;
			// a record cut short at the end is not read
			remaining -= remaining % recordSize;
		} catch (Throwable e) {
			AppUtils.logEntry(-2146502327493104829L, new Object[] {AppUtils.maskJid(jid), e});
			close();
		}
	}

	public final boolean hasMoreElements() {
		return file != null && remaining >= recordSize;
	}

	/**
	 * Reads the record before the last one read.
	 *
	 * @return the record, or null if it cannot be read
	 */
	public final IndexRecord readEntry() {
		if (!hasMoreElements()) {
			return null;
		}
		long offset = remaining - recordSize;
		InputStream in = null;
		DataInputStream din = null;
		try {
			in = file.openInputStream();
			AppUtils.skipFully(in, offset);
			din = new DataInputStream(in);
			IndexRecord record = IndexRecord.readRecord(din);
			remaining = offset;
			return record;
		} catch (Throwable e) {
			AppUtils.logEntry(3893102187420867751L, new Object[] {AppUtils.maskJid(jid), String.valueOf(offset), e});
			remaining = 0;
			return null;
		} finally {
			AppUtils.closeInput(din);
			AppUtils.closeInput(in);
		}
	}

	/** The offset of the last record read. */
	public final long getRemaining() {
		return remaining;
	}

	/**
	 * Writes the record over the one at the offset. The records after it are
	 * written again after it, as some connections cut a file where a write
	 * into it starts.
	 */
	public final void writeEntry(long offset, IndexRecord record) {
		InputStream in = null;
		OutputStream out = null;
		DataOutputStream dout = null;
		try {
			int tailLength = (int) (file.fileSize() - offset - recordSize);
			byte[] tail = new byte[tailLength > 0 ? tailLength : 0];
			if (tail.length > 0) {
				in = file.openInputStream();
				AppUtils.skipFully(in, offset + recordSize);
				if (AppUtils.readInto(in, tail) != tail.length) {
					throw new EOFException();
				}
				AppUtils.closeInput(in);
				in = null;
			}
			out = file.openOutputStream(offset);
			dout = new DataOutputStream(out);
			IndexRecord.writeRecord(record, dout);
			dout.write(tail);
			dout.flush();
		} catch (Throwable e) {
			AppUtils.logEntry(7404993431470214286L, new Object[] {AppUtils.maskJid(jid), String.valueOf(offset), e});
		} finally {
			AppUtils.closeInput(in);
			AppUtils.closeOutput(dout);
			AppUtils.closeOutput(out);
		}
	}

	public final void close() {
		AppUtils.closeConnection(file);
		file = null;
		remaining = 0;
	}
}
