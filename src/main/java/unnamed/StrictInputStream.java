/*
 * Wraps an InputStream so that reaching end of stream throws EOFException instead of returning -1.
 * Byte-combining code such as WireFormat.readUint24 then fails with an exception rather than
 * folding -1 into its result. All other methods just delegate.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class StrictInputStream extends InputStream {

	private InputStream source;

	public StrictInputStream(InputStream source) {
		this.source = source;
	}

	public final int read() throws IOException {
		int read;

		if ((read = source.read()) == -1)
			throw new EOFException();

		return read;
	}

	/**
	 * Bulk reads may still return fewer than len bytes, and by the InputStream contract a len of 0
	 * returns 0 and so never throws; callers needing a full buffer must loop.
	 */
	public final int read(byte b[], int off, int len) throws IOException {
		int read;

		if ((read = source.read(b, off, len)) == -1)
			throw new EOFException();

		return read;
	}

	public final int read(byte b[]) throws IOException {
		int read;

		if ((read = source.read(b)) == -1)
			throw new EOFException();

		return read;
	}

	public final int available() throws IOException {
		return source.available();
	}

	public final void close() throws IOException {
		source.close();
	}

	public final synchronized void mark(int readlimit) {
		source.mark(readlimit);
	}

	public final boolean markSupported() {
		return source.markSupported();
	}

	public final synchronized void reset() throws IOException {
		source.reset();
	}

	public final long skip(long n) throws IOException {
		return source.skip(n);
	}
}
