package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that lets only a set number of bytes through, such as one
 * record of a file. Reading past them throws {@link EndOfRecordException};
 * the end of the underlying stream reads as usual (-1).
 */
public final class LimitedInputStream2 extends InputStream {

	private final InputStream source;

	/** Bytes that may still be read. */
	private long remaining;

	public LimitedInputStream2(InputStream source) {
		this.source = source;
		this.remaining = 0;
	}

	/** Lets the next limit bytes through. */
	public final void setLimit(long limit) {
		this.remaining = limit;
	}

	public final void setLimit(int limit) {
		setLimit((long) limit);
	}

	/** The number of bytes that may still be read. */
	public final long remaining() {
		return remaining;
	}

	public final int read() throws IOException {
		if (remaining <= 0) {
			throw new EndOfRecordException();
		}
		int b = source.read();
		if (b != -1) {
			--remaining;
		}
		return b;
	}

	public final int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (remaining <= 0) {
			throw new EndOfRecordException();
		}
		if (len > remaining) {
			len = (int) remaining;
		}
		int n = source.read(b, off, len);
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	public final long skip(long n) throws IOException {
		if (n > remaining) {
			n = remaining;
		}
		long skipped = source.skip(n);
		if (skipped > 0) {
			remaining -= skipped;
		}
		return skipped;
	}

	public final int available() throws IOException {
		int available = source.available();
		return available < remaining ? available : (int) remaining;
	}

	public final void close() throws IOException {
		source.close();
	}
}
