package unnamed;

import java.io.IOException;

/**
 * Exception which is thrown to indicate that a packet is larger than can be
 * transmitted by the wire protocol.
 * 
 */
public final class BufferTooLargeException extends IOException {
	/**
	 * Thrown by WbxmlWriter when a frame length does not fit in 20 bits.
	 */
	public BufferTooLargeException(final String message) {
		super(message);
	}
}
