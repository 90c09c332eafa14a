/*
 * Thread that waits three seconds, then keeps sending batches from its PhotoRequestQueue until the
 * queue reports nothing pending; an interrupt clears the queue's worker field.
 */
package unnamed;

final class PhotoPoller extends SafeThread
{
	private final PhotoRequestQueue owner;

	PhotoPoller(PhotoRequestQueue owner, String name)
	{
		super(name);
		
		this.owner = owner;
	}

	public final void execute()
	{
		try 
		{
			for (Thread.sleep(3000); !owner.stopWorkerIfIdle(); Thread.sleep(3000))
			{
				owner.sendBatch();
			}
		} 
		catch (InterruptedException e)
		{
			owner.worker = null;
		}
	}
}
