/*
 * Handles a single-recipient pending message: on success the envelope is resent, and on failure
 * the stored message is updated from the envelope and queued for individual sending.
 */
package unnamed;

final class SuccessfulPrekeyHandler extends PrekeyHandler
{
	private final PendingMessages store2;

	public SuccessfulPrekeyHandler(PendingMessages store, Message message)
	{
		super(store, message);
		this.store2 = store;
	}

	public final void onPrekeyResult(String jid, boolean success)
	{
		// A result for a JID matching neither the key's jid nor the alias is only logged.
		if (jid == null || !jid.equals(this.envelope.getKey().jid) && !jid.equals(this.envelope.getAlias()))
		{
			AppUtils.logEntry(-6710765091446688751L, new Object[0]);
		}
		else
		{
			if (success)
			{
				MainController.getInstance().resend(this.envelope);
			}
			else
			{
				Message message = MainController.getInstance().chatDb.getMessage(this.envelope.getKey(), true);
				this.envelope.applyTo(message);
				MainController.getInstance().sendQueue.enqueueIndividual(message);
			}
		}
	}
}
