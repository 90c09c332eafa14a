/*
 * Holds messages waiting for prekeys, indexed by recipient JID, each JID mapping to a Vector of
 * PrekeyHandler objects. addPending adds one handler per message under a single JID, and
 * addPendingForJids adds one shared handler under every recipient. onPrekeyResult hands a JID's
 * result to all its handlers once and forgets them. All methods synchronize on this object, and
 * handlers reach waitingJids through getWaiting while onPrekeyResult holds that lock.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class PendingMessages
{
	private final Hashtable pendingByJid = new Hashtable();
	/**
	 * Holds MessageKey values, compared against message keys in addPendingForJids.
	 */
	private final Vector waitingJids = new Vector(4);

	public final synchronized void addPending(String userJid, Message message)
	{
		new StringBuffer("Adding message to pending ").append(userJid).append("  ").append(message.key);
		AppUtils.doNothing();
		Vector handlers;
		if ((handlers = (Vector)this.pendingByJid.get(userJid)) == null)
		{
			handlers = new Vector();
			handlers.addElement(new SuccessfulPrekeyHandler(this, message));
			this.pendingByJid.put(userJid, handlers);
		}
		else
		{
			// A second message with the same key for this JID is logged and dropped.
			for (int i = 0; i < handlers.size(); ++i)
			{
				PrekeyHandler entry;
				if ((entry = (PrekeyHandler)handlers.elementAt(i)) != null)
				{
					PrekeyHandler handler = entry;
					if (entry.envelope.getKey().equals(message.key))
					{
						long logId = -7335951231311291675L;
						Object[] logArgs = new Object[] { new StringBuffer().append(message.key).toString() };
						AppUtils.logEntry(logId, logArgs);
						return;
					}
				}
			}

			handlers.addElement(new SuccessfulPrekeyHandler(this, message));
		}
	}

	public final synchronized void addPendingForJids(Vector recipients, Message message)
	{
		new StringBuffer("Adding message to pending  ").append(message.key);
		AppUtils.doNothing();
		for (int i = 0; i < this.waitingJids.size(); ++i)
		{
			MessageKey waitingKey = (MessageKey)this.waitingJids.elementAt(i);
			if (message.key.equals(waitingKey))
			{
				long logId = -8862717665973427641L;
				Object[] logArgs = new Object[] { new StringBuffer().append(message.key).toString() };
				AppUtils.logEntry(logId, logArgs);
				return;
			}
		}

		// One handler is shared by all recipients so it can wait until each has reported.
		WaitingPrekeyHandler handler = new WaitingPrekeyHandler(this, message, recipients);

		for (int i = 0; i < recipients.size(); ++i)
		{
			String key = (String)recipients.elementAt(i);
			Vector entries;
			if ((entries = (Vector)this.pendingByJid.get(key)) == null)
			{
				entries = new Vector(4);
				entries.addElement(handler);
				this.pendingByJid.put(key, entries);
			}
			else
			{
				entries.addElement(handler);
			}
		}
	}

	public final synchronized void onPrekeyResult(String userJid, boolean success)
	{
		new StringBuffer("got prekey for jid  ").append(userJid).append(" was successfull: ").append(success);
		AppUtils.doNothing();
		Vector entries;
		// Entries are removed before notification, so each handler list is notified once and a
		// later result for the same JID finds nothing.
		if ((entries = (Vector)this.pendingByJid.remove(userJid)) == null)
		{
			return;
		}

		new StringBuffer("DEBUG: see ").append(entries.size()).append(" for jid ").append(userJid);
		AppUtils.doNothing();

		for (int i = 0; i < entries.size(); ++i)
		{
			PrekeyHandler handler;
			(handler = (PrekeyHandler)entries.elementAt(i)).onPrekeyResult(userJid, success);
		}
	}

	public final synchronized void clearAll()
	{
		long logId = -7790185234407526914L;
		Object[] logArgs = new Object[0];
		AppUtils.logEntry(logId, logArgs);
		this.waitingJids.removeAllElements();
		// Handlers are dropped without being notified.
		this.pendingByJid.clear();
	}

	static Vector getWaiting(PendingMessages messages)
	{
		return messages.waitingJids;
	}
}
