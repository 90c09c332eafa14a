/*
 * Output stream wrapper that reports every written value to the connection manager's sent-data
 * tally, together with its tag and current connection availability.
 */
package unnamed;

import java.io.OutputStream;

public final class TaggedOutputStream
extends FilteredOutputStream
{
    private int tag;
private ConnectionManager session;

    public TaggedOutputStream( OutputStream stream, int tagValue )
    {
        super(stream);
        tag = tagValue;
	session = ConnectionManager.getInstance();

	// Without a manager, construction logs once and afterWrite reports nothing.
	if ( session == null )
	{
	    AppUtils.logEntry(-3431353938310258605L, new Object[] {} );
	}
    }

    protected final void afterWrite( int value )
    {
	if ( session != null )
	{
	    boolean available = ChatConnectionRunner.isAvailable();
	    session.settings.addSent( value, tag, available );
	}
    }
}
