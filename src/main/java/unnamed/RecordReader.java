/*
 * Walks a key/value file record by record, from the end of its header up to a computed limit. Each
 * record is two ints, the key and data sizes, followed by that many key bytes and data bytes. The
 * offset field keeps the absolute position, so the file, stream, buffer and data-stream chain can
 * be rebuilt and skipped forward after closing. Every open and read happens under the owner's
 * lock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class RecordReader {
		/**
		 * Absolute byte position of the next unread record, and the single source of truth for
		 * where reading resumes.
		 */
		private int offset;
		private int limit;
		private FileConnection file;
		private InputStream stream;
		private BufferedReadStream buffer;
		private DataInputStream dataStream;
		public byte[] key;
		public byte[] value;
		private final CdbIndex owner;
		// never set, so the streams are closed after every read
		private boolean keepOpen;

		public RecordReader(final CdbIndex cdbIndex, final boolean keepOpen) throws IOException {
                        this.owner = cdbIndex;
			// initialize the member slots
			this.file = null;
			this.stream = null;
			this.buffer = null;
			this.dataStream = null;

			// create the other members
			boolean success = false;
			try {
			    synchronized (CdbIndex.lockOf(cdbIndex)) {
				this.file = AppUtils.openFileConnection(CdbIndex.pathOf(cdbIndex), Connector.READ);
				this.offset = CdbIndex.headerSizeOf(cdbIndex);
				int fileSize = 0;
				try {
					fileSize = (int) this.file.fileSize();
				} catch (final IOException ignored) {}
				// With a header size of 2048 and a data start of 10000, records occupy bytes 2048
				// to 9999. Otherwise the file size is the limit, which stays 0 if fileSize threw,
				// leaving no records.
				this.limit = CdbIndex.headerSizeOf(cdbIndex) < CdbIndex.dataStartOf(cdbIndex) ? CdbIndex.dataStartOf(cdbIndex) : fileSize;
				if (this.offset < this.limit) {
				    this.stream = this.file.openInputStream();
				    AppUtils.skipFully(this.stream, this.offset);
				    this.buffer = new BufferedReadStream(256, stream, CdbIndex.lockManagerOf(this.owner));
				    this.dataStream = new DataInputStream(this.buffer);
				} else {
				    // An empty range keeps no connection open, and hasMoreElements will report
				    // false.
				    AppUtils.closeConnection(this.file);
				    this.file = null;
				}

				success = true;
			    }
			} finally {
			    // On any exception, every layer opened so far is closed before the exception
			    // leaves the constructor.
			    if (!success) {
				AppUtils.closeInput(this.dataStream);
				AppUtils.closeInput(this.buffer);
				AppUtils.closeInput(this.stream);
				AppUtils.closeConnection(this.file);
			    }
			}
		}

		public final synchronized boolean hasMoreElements() {
			if (this.offset >= this.limit) {
				// Exhaustion releases the file as a side effect, so callers need no separate
				// close.
				closeStreams();
				return false;
			}

			return true;
		}

		private synchronized void closeStreams() {
			AppUtils.closeInput(this.dataStream);
			AppUtils.closeInput(this.buffer);
			AppUtils.closeInput(this.stream);
			AppUtils.closeConnection(this.file);
			this.dataStream = null;
			this.buffer = null;
			this.stream = null;
			this.file = null;
		}

		public final synchronized void readNext() throws IOException {
			synchronized (CdbIndex.lockOf(this.owner)) {
			if (!hasMoreElements()) return;

			boolean success = false;
			int keySize, dataSize;
			try {
				// Missing layers are rebuilt from the outermost inward, and each rebuild discards
				// the wrappers above it because they wrap the old object.
				if (this.file == null) {
					this.file = AppUtils.openFileConnection(CdbIndex.pathOf(this.owner), Connector.READ);
					AppUtils.closeInput(this.stream);
					AppUtils.closeInput(this.buffer);
					AppUtils.closeInput(this.dataStream);
					this.stream = null;
					this.buffer = null;
					this.dataStream = null;
				}

				if (this.stream == null) {
					this.stream = this.file.openInputStream();
					AppUtils.closeInput(this.buffer);
					AppUtils.closeInput(this.dataStream);
					this.buffer = null;
					this.dataStream = null;
				}

				if (this.buffer == null) {
					this.buffer = new BufferedReadStream(256, this.stream, CdbIndex.lockManagerOf(this.owner));
					AppUtils.closeInput(this.dataStream);
					this.dataStream = null;
				}

				if (this.dataStream == null) {
					this.dataStream = new DataInputStream(this.buffer);
					// A fresh data stream starts at byte 0 of the file, so it skips to offset.
					// Because streams close after each read, every call reopens the file and skips
					// again.
					AppUtils.skipFully(this.dataStream, this.offset);
				}

				keySize = CdbIndex.readInt(this.dataStream);
				dataSize = CdbIndex.readInt(this.dataStream);
				// Eight bytes for the two size ints. A record with key size 3 and data size 5
				// therefore advances offset by 16 in total.
				this.offset += 8;

				this.key = new byte[keySize];
				this.dataStream.readFully(this.key);
				if (this.key != null) {
					this.offset += this.key.length;
				}

				this.value = new byte[dataSize];
				this.dataStream.readFully(this.value);
				if (this.value != null) {
					this.offset += this.value.length;
				}

				success = true;
			} finally {
				if (!this.keepOpen || !success) {
					closeStreams();
				}
			}
			}
		}
	}
