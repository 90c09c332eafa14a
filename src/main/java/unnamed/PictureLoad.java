package unnamed;

/**
 * Reads one picture of the TaskQueue's cache on the queue's thread.
 */
final class PictureLoad implements Runnable
{
	private final TaskQueue queue;
	private final MediaResult result;
	private final String jid;
	private final ChatSessionManager owner;

	PictureLoad(TaskQueue queue, MediaResult result, String jid, ChatSessionManager owner)
	{
		this.queue = queue;
		this.result = result;
		this.jid = jid;
		this.owner = owner;
	}

	public final void run()
	{
		TaskQueue.load(this.queue, this.result, this.jid, this.owner);
	}

	public final String toString()
	{
		return "load picture " + AppUtils.maskJid(this.result.key);
	}
}
