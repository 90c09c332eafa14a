package unnamed;

import java.io.IOException;

/** A compression stream could not be set up or run. */
public final class StreamException extends IOException {
	public StreamException(String message) {
		super(message);
	}
}
