package unnamed;

import java.util.Vector;

/**
 * Runs the index changes of the contact syncer one after the other on its
 * own thread, each while holding the syncer's file lock so that it does not
 * meet a swap of the index files.
 */
final class SyncTaskQueue extends SafeThread
{
	private final ContactSyncer owner;
	private final Vector tasks = new Vector();

	SyncTaskQueue(ContactSyncer owner)
	{
		super("contact index updates");
		this.owner = owner;
	}

	public final void submit(SyncTask2 task)
	{
		synchronized(this.tasks)
		{
			this.tasks.addElement(task);
			this.tasks.notify();
		}
	}

	// Drops the changes not yet run: a new index is being written
	public final void reset()
	{
		synchronized(this.tasks)
		{
			this.tasks.removeAllElements();
		}
	}

	public final void execute() throws InterruptedException
	{
		while(true)
		{
			SyncTask2 task;

			synchronized(this.tasks)
			{
				while(this.tasks.isEmpty())
				{
					this.tasks.wait();
				}

				task = (SyncTask2) this.tasks.elementAt(0);
				this.tasks.removeElementAt(0);
			}

			synchronized(this.owner.getFileLock())
			{
				task.run();
			}
		}
	}
}
