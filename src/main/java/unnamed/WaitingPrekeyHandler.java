/*
 * Handles a message for several recipients, registered under each of their JIDs. It resends the
 * message once every recipient's prekey has arrived, or falls back to individual sending on the
 * first failure. In both cases it removes the message key from the store's waiting list.
 */
package unnamed;

import java.util.Vector;

final class WaitingPrekeyHandler extends PrekeyHandler
{
	private Vector pendingJids;
	private boolean resolved;
	private long startTime;
	private final PendingMessages store3;

	public WaitingPrekeyHandler(PendingMessages store, Message message, Vector jids)
	{
		super(store, message);
		this.store3 = store;
		this.resolved = false;
		// Works on its own vector of recipients, so removals don't touch the caller's vector.
		this.pendingJids = new Vector(jids.size());
		AppUtils.addAllElements(this.pendingJids, jids);
		this.startTime = System.currentTimeMillis();
	}

	public final synchronized void onPrekeyResult(String jid, boolean success)
	{
		// After a failure the handler ignores further results.
		if (this.resolved)
		{
		}
		else
		{
			if (!success)
			{
				long logId = 8799720582225587968L;
				Object[] logArgs = new Object[] { new StringBuffer().append(AppUtils.maskJid(jid)).toString(), new StringBuffer().append(this.envelope.getKey()).toString() };
				AppUtils.logEntry(logId, logArgs);
				this.resolved = true;
				ChatDatabase database = MainController.getInstance().chatDb;
				WaitingPrekeyHandler self = this;
				Message message = database.getMessage(this.envelope.getKey(), true);
				this.envelope.applyTo(message);
				MainController.getInstance().sendQueue.enqueueIndividual(message);
				Vector waiting = PendingMessages.getWaiting(this.store3);
				self = this;
				waiting.removeElement(this.envelope.getKey());
			}
			else
			{
				// Walks backward so removals don't shift entries not yet visited; null entries are
				// removed along the way.
				for (int i = this.pendingJids.size() - 1; i >= 0; --i)
				{
					String item;
					if ((item = (String)this.pendingJids.elementAt(i)) == null || item.equals(jid))
					{
						this.pendingJids.removeElementAt(i);
					}
				}

				// Resend only once every recipient's prekey has arrived
				if (this.pendingJids.isEmpty())
				{
					long logId = 5559176682938406278L;
					Object[] logArgs = new Object[] { new StringBuffer().append(this.envelope.getKey()).toString() };
					AppUtils.logEntry(logId, logArgs);
					// Waiting time is measured from construction.
					long waited = System.currentTimeMillis() - this.startTime;
					new StringBuffer("Pending message for ").append(this.envelope.getKey()).append(" spent ").append(waited).append(" waiting for prekeys");
					AppUtils.doNothing();
					MainController.getInstance().resend(this.envelope);
					Vector waiting = PendingMessages.getWaiting(this.store3);
					WaitingPrekeyHandler self = this;
					waiting.removeElement(this.envelope.getKey());
				}
			}
		}
	}
}
