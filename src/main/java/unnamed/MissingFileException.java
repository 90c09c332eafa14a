/*
 * IOException for a file that cannot be found; its message quotes the file name.
 */
package unnamed;

import java.io.IOException;

public final class MissingFileException extends IOException {

	public MissingFileException(final String name) {
		super(new StringBuffer().append("file '").append(name).append("' not found").toString());
	}
}
