/*
 * Base for handlers that act on a pending message once a recipient's prekey fetch succeeds or
 * fails.
 */
package unnamed;

abstract class PrekeyHandler
{
	public final MessageMetaUpdater envelope;
	private final PendingMessages store;

	public PrekeyHandler(PendingMessages store, Message message)
	{
		this.store = store;
		this.envelope = new MessageMetaUpdater(message);
	}

	public abstract void onPrekeyResult(String jid, boolean success);
}
