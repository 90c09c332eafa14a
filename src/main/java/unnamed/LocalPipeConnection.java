package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

public final class LocalPipeConnection implements LocalMessageProtocolConnection
{
	// Who we are talking to at the other end of this pipe.

	public final LocalPipeConnection peer;

	// The message queue. Every time anything is added to or removed from this
	// vector the 'lock' below is notified. The pipe is formed as two connection
	// objects with separate queues pairwise linked into their 'peer' members.

	private final Vector messages = new Vector();

	// For synchronization and change notification on this end's queue.

	private final Object lock = new Object();

	// Closed flag. Closing either end sets it on both ends and notifies both 'lock's.

	private boolean closed = false;

	// Creates this end and its peer, each pointing at the other.

	public LocalPipeConnection()
	{
		// The private constructor links back to this end, so building the pair does not recurse.
		this.peer = new LocalPipeConnection(this);
	}

	// Called by the peer connection that starts off connected to this one.

	private LocalPipeConnection(final LocalPipeConnection peer)
	{
		this.peer = peer;
	}

	// Add a message to this connection so it can be received. If full (10 messages)
	// then block until there is room or the connection is closed.

	private void enqueue(final ByteChunk chunk) throws IOException
	{
		synchronized(lock)
		{
			// Senders block while the receiving queue holds 10 chunks. wait(0) has no timeout, so
			// only a notify, close or interrupt wakes them.
			while(messages.size() >= 10 && !closed)
			{
				try
				{
					lock.wait(0);
				}

				catch(InterruptedException e)
				{
					throw new InterruptedIOException(e.toString());
				}
			}

			if(closed)
				throw new IOException("proxy LMP target closed");

			messages.addElement(chunk);
			lock.notifyAll();
		}
	}

	// Receive from the other side.

	public final int receive(final byte[] buffer) throws IOException
	{
		final ByteChunk chunk;
		synchronized(lock)
		{
			while(messages.size() == 0 && !closed)
			{
				try
				{
					lock.wait(0);
				}

				catch(InterruptedException e)
				{
					throw new InterruptedIOException(e.toString());
				}
			}

			// Once either end is closed, chunks still queued are never delivered.
			if(closed)
				throw new IOException("proxy LMP target closed");

			chunk = (ByteChunk)messages.elementAt(0);
			messages.removeElementAt(0);
			lock.notifyAll();
		}
		// A chunk longer than the buffer is cut to the buffer length, and its remaining bytes are
		// dropped.
		final int real = Math.min(chunk.length, buffer.length);
		System.arraycopy(chunk.data, chunk.offset, buffer, 0, real);
		return real;
	}

	/**
	 * The chunk refers to the caller's buffer, so that buffer must stay unchanged until the peer
	 * receives it.
	 */
	public final synchronized void send(final byte[] buffer, final int offset, final int length) throws IOException
	{
		final ByteChunk chunk = new ByteChunk(buffer, offset, length);
		this.peer.enqueue(chunk);
	}

	public final void close()
	{
		LocalPipeConnection x = this;
		// Closes this end and then its peer. The loop stops at the first end already closed, so it
		// runs at most twice.
		while(!x.closed)
		{
			synchronized(x.lock)
			{
				x.closed = true;
				x.lock.notifyAll();
			}
			x = x.peer;
		}
	}

	public final LocalMessageProtocolMessage newMessage(final byte[] buffer)
	{
		return null;
	}

	public final void receive(final LocalMessageProtocolMessage message)
	{
		// not supported
	}

	public final String getLocalName()
	{
		return null;
	}

	public final String getRemoteName()
	{
		return null;
	}

	public final String getDomain()
	{
		return null;
	}

	public final String getSecurityPolicy()
	{
		return null;
	}
}
