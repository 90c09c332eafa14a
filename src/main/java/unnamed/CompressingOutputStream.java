/*
 * Compresses bytes written to it with a DeflaterCore and writes the compressed output to the
 * wrapped stream. Each write hands the whole input range to the deflater and then runs deflateStep
 * repeatedly, and each step empties a fixed buffer into the wrapped stream. close finishes the
 * deflater before it closes the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides compression services for data written into
 * underlying output stream using deflate compression.
 */
public final class CompressingOutputStream
		extends FilteredOutputStream {
	/* Components */

	private DeflaterCore deflater;
	/**
	 * Output window handed to the deflater on every step, so its length caps the bytes one step
	 * can write.
	 */
	private byte[] buffer;

	private boolean finished = false;
	private boolean syncFlush = false;
	private final byte[] singleByte = new byte[1];
	private boolean finishOnClose = false;
	private boolean closeStream = true;

	/* Constructors */

	public CompressingOutputStream(OutputStream out, DeflaterCore deflater) {
		this(out, deflater, 512, true);
	}

	private CompressingOutputStream(OutputStream out, DeflaterCore deflater, int bufSize,
			boolean closeStream) {
		super(out);

		if (out == null
				|| deflater == null) {
			throw new NullPointerException();
		}
		this.deflater = deflater;
		this.buffer = new byte[bufSize];
		this.closeStream = closeStream;
	}

	/* Operations */

	public final void write(int ch)
			throws IOException {
		singleByte[0] = (byte) ch;
		write(singleByte, 0, 1);
	}

	public final void write(byte b[])
			throws IOException {
		write(b, 0, b.length);
	}

	public final void write(byte b[], int off, int len)
			throws IOException {
		// finishDeflater loops until hasMore reports true, so once it does, any further write is
		// refused.
		if (deflater.hasMore()) {
			throw new IOException("finished");
		}
		if (off < 0
				| len < 0
				| off + len > b.length) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return;
		}
		// 2: sync flush, 0: no flush
		int flushMode = syncFlush
				? 2
				: 0;

		deflater.setInput(b, off, len, true);
		// The loop runs on remaining input, not on pending output, so a step that fills the window
		// is followed by another only while input is left.
		for (; (deflater.inputAvail > 0); ) {
			int status = deflateStep(flushMode);

			// 1: end of stream
			if (status == 1) {
				break;
			}
		}
	}

	private void finishDeflater()
			throws IOException {
		while (!deflater.hasMore()) {
			// 4: finish
			deflateStep(4);
		}
	}

	public final void close()
			throws IOException {
		// The finished flag turns repeated close calls into no-ops, and the deflater is drained
		// before the wrapped stream closes so the last compressed bytes reach it.
		if (!finished) {
			finishDeflater();
			if (finishOnClose) {
				deflater.remaining();
			}
			if (closeStream) {
				out.close();
			}
			finished = true;
		}
	}

	private int deflateStep(int flush)
			throws IOException {
		// The window is reset to offset 0 each step, so outputOffset afterwards counts only the
		// bytes this step produced.
		deflater.setOutput(buffer, 0, buffer.length);

		int status = deflater.available(flush);

		switch (status) {
		// When tolerated, this case falls through and writes out whatever was produced.
		case -5:
			// A buffer error is only tolerated when nothing is left to compress.
			if (deflater.inputAvail > 0
					|| flush == 4) {
				throw new IOException("failed to deflate");
			}
		case 1:
		case 0: {
			int produced = deflater.outputOffset;

			if (produced > 0) {
				out.write(buffer, 0, produced);
			}
			return status;
		}
		default:
			throw new IOException("failed to deflate");
		}
	}

	public final void flush()
			throws IOException {
		if (syncFlush && !deflater.hasMore()) {
			for (; ; ) {
				int status = deflateStep(2);

				// A window left partly empty means the step produced all it had, while a full
				// 512-byte window may have more behind it, so another step runs.
				if (deflater.outputOffset < buffer.length) {
					break;
				}
				if (status == 1) {
					break;
				}
			}
		}
		out.flush();
	}
}
