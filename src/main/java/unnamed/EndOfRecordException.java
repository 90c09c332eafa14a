/*
 * IOException marking an end of record; its public constructor always sets the message EOR.
 */
package unnamed;

import java.io.IOException;

public final class EndOfRecordException extends IOException {

	public EndOfRecordException() {
		this("EOR");
	}

	private EndOfRecordException(final String msg) {
		super(msg);
	}
}
