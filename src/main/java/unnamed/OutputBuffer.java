package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class OutputBuffer extends OutputStream {

	private static final int BUFSIZE = 1200;
	private final byte[] buffer = new byte[BUFSIZE];
	private int bufferedCount = 0;
	private OutputStream target;
	private boolean buffering = true;

	public OutputBuffer(OutputStream out) {

		super();

		this.target = out;
	}

	public final void write(int b) throws IOException {
		this.write(new byte[] {(byte)b}, 0, 1);
	}

	public final void write(byte[] buf) throws IOException {
		this.write(buf, 0, buf.length);
	}

	public final void write(byte[] buf, int off, int len) throws IOException {

		if(this.buffering && (this.bufferedCount != 0 || len < BUFSIZE)) {
			if(len + this.bufferedCount <= BUFSIZE) {
				System.arraycopy(buf, off, this.buffer, this.bufferedCount, len);
				this.bufferedCount += len;
				return;
			}

			this.target.write(this.buffer, 0, this.bufferedCount);
			this.bufferedCount = 0;
		}

		this.target.write(buf, off, len);
	}

	public final void flush() {

		try {
			if(this.bufferedCount > 0) {
				this.target.write(this.buffer, 0, this.bufferedCount);
				this.bufferedCount = 0;
			}

			this.target.flush();

		} catch(Throwable t) {
			// rethrow to avoid declaring IOException
			throw rethrowUnchecked(t);
		}
	}

	public final void close() throws IOException {
		if(this.target != null) {
			this.flush();
			this.target.close();
		}
	}

	public final void disableBuffering() {
		this.buffering = false;
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T)t;
	}
}
