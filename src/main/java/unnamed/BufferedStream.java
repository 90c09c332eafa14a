/*
 * Holds the caller's input and output buffers for a streaming decoder and moves bytes between them
 * and the decoder's window. setInput queues input and read hands it to the decoder, feeding the
 * checksum when the decoder's checksum mode is nonzero. drainOutput copies decoded bytes from the
 * decoder window into the output buffer. Each move advances the offsets, available counts and
 * running totals together.
 */
package unnamed;

public class BufferedStream {
	
	StreamState decoder;
	
	public int pending(int bitCount) {
		if (source == null)
			return -2;

		return source.pending(0);
	}
	
	public int available(int bitCount) {
		if (decoder == null)
			return -2;

		return decoder.available(bitCount);
	}

	/**
	 * Copies as many bytes as both the decoder's pending count and the free output space allow: 10
	 * pending with 4 free copies 4 and leaves 6. The window start goes back to 0 once nothing is
	 * pending.
	 */
	final void drainOutput() {
		int remaining = decoder.outputCount;
		if (remaining > outputAvail)
			remaining = outputAvail;

		if (remaining != 0) {
			if (decoder.window.length > decoder.outputStart
					&& outputBuf.length > outputOffset)
				;
			System.arraycopy(decoder.window, decoder.outputStart, outputBuf,
					outputOffset, remaining);

			outputOffset += remaining;
			decoder.outputStart += remaining;
			bytesWritten += remaining;
			outputAvail -= remaining;

			decoder.outputCount -= remaining;
			if (decoder.outputCount == 0)
				decoder.outputStart = 0;
		}
	}

	public byte inputBuf[];
	public int inputOffset;
	public int inputAvail;
	public long bytesRead;
	public byte outputBuf[];
	public int outputOffset;
	public int outputAvail;
	public long bytesWritten;
	public String name;

	public BufferedStream() {
		this(new Checksum());
	}

	private BufferedStream(Checksum checksum) {
		this.checksum = checksum;
	}

	public final void release() {
		inputBuf = null;
		outputBuf = null;
		name = null;
	}

	public final void setOutput(byte output[], int offset, int avail) {
		outputBuf = output;
		outputOffset = offset;
		outputAvail = avail;
	}

	public final void setInput(byte input[], int offset, int length,
			boolean flag) {
		// A non-positive length is ignored once a buffer exists.
		if (length <= 0 && inputBuf != null) {
			return;
		} else {
			// Unread input is kept by copying it, followed by the new bytes, into a fresh array,
			// so appending never drops bytes that have not been consumed yet.
			if (inputAvail > 0) {
				byte temp[] = new byte[inputAvail + length];
				System.arraycopy(inputBuf, inputOffset, temp, 0, inputAvail);
				System.arraycopy(input, offset, temp, inputAvail, length);
				inputBuf = temp;
				inputOffset = 0;
				inputAvail += length;
				return;
			} else {
				inputBuf = input;
				inputOffset = offset;
				inputAvail = length;
				return;
			}
		}
	}

	public int remaining() {
		return 0;
	}

	public boolean hasMore() {
		return false;
	}

	/**
	 * Returns the smaller of inputAvail and length: 7 available with 5 requested gives 5. The
	 * checksum sees the bytes before they are copied out.
	 */
	final int read(byte buf[], int offset, int length) {
		int read = inputAvail;
		if (read > length)
			read = length;
		if (read == 0)
			return 0;

		inputAvail -= read;
		if (decoder.checksumMode != 0)
			checksum.update(inputBuf, inputOffset, read);

		System.arraycopy(inputBuf, inputOffset, buf, offset, read);
		inputOffset += read;
		bytesRead += read;
		return read;
	}

	InputSource source;
	Checksum checksum;
	int flags;
}
