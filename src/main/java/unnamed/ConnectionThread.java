/*
 * Lets one thread open a connection while another may cancel it. cancel sets stopRequested and
 * closes the connection if it is already open. If the cancel came before the open finished,
 * openConnection closes the new connection itself and throws InterruptedIOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public class ConnectionThread
    extends Thread
{
	private Connection connection;
	private boolean opened = false;
	protected boolean stopped = false;
	private boolean stopRequested = false;

	protected final Connection openConnection(String url)
	{
		try
		{
			if(opened)
				throw new IllegalArgumentException("connection already opened");
			connection = AppUtils.openConnection(url);
			opened = true;
			if(stopRequested)
			{
				stopped = true;
				connection.close();
				throw new InterruptedIOException("stopped");
			}
			return connection;
		}
		catch(Throwable t)
		{
			// Every failure, including the already-opened and stopped cases, is rethrown
			// unchanged. Because the cast in rethrow is erased at run time, checked exceptions
			// pass out without being declared.
			throw rethrow(t);
		}
	}

	public final void cancel()
	{
		stopRequested = true;
		if(!opened)
			return;
		stopped = true;
		try
		{
			connection.close();
			return;
		}
		catch(IOException e)
		{
			AppUtils.logEntry(-5285926696326479761L, new Object[] {
			    "" + e
			});
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
	    throws T
	{
		throw (T)thrown;
	}
}
