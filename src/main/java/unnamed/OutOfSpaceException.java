/*
 * An IOException carrying the fixed message "out of space", with no arguments.
 */
package unnamed;

import java.io.IOException;

public final class OutOfSpaceException
    extends IOException
{
	public OutOfSpaceException()
	{
		super("out of space");
	}
}
