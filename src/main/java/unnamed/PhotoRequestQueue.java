/*
 * Throttles and batches refresh requests per chat key. The request methods filter through
 * shouldSkip, compute flag bits and append a PhotoRequest, starting a PhotoPoller if none is
 * running. The poller calls sendBatch, which sends up to 35 requests through ChatSessionManager
 * and blocks until onBatchDone. It then stamps the affected cache records with the completion
 * time. lastQueued records when each key was last queued.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class PhotoRequestQueue
{
	private boolean batchDone;
	private Hashtable lastQueued = new Hashtable();
	private Vector pending = new Vector();
	Thread worker = null;

	/**
	 * Returns true (skip) for the user's own key, keys in the none or invalid domains, any login
	 * stage other than 0, and groups whose chat has notifyEnabled false. It also skips a key
	 * queued within minInterval ms and any request when 100 are already pending. The
	 * do-while(false) lets each test break out with skip still true.
	 */
	private boolean shouldSkip(String jid, String myJid, long minInterval)
	{
		boolean skip = true;

		do
		{
			if (!AppUtils.stringsDiffer(jid, myJid))
			{
				break;
			}

			if (jid.endsWith(AppConstants.noneDomain)
				|| jid.endsWith(AppConstants.invalidDomain))
			{
				break;
			}

			if (ChatSessionManager.getInstance().getLoginStage() != 0)
			{
				break;
			}

			if (ChatEntry.isGroupJid(jid))
			{
				ChatStore conn = ChatSessionManager.getInstance().getConnection();
				ChatUser chat = conn.getData(jid, false);

				if (chat != null && !chat.notifyEnabled)
				{
					break;
				}
			}

			long now = System.currentTimeMillis();
			Long lastValue = (Long) lastQueued.get(jid);

			if (lastValue != null && now - lastValue.longValue() < minInterval)
			{
				break;
			}
			else if (pending.size() >= 100)
			{
				break;
			}

			skip = false;
		}
		while(false);

		return skip;
	}

	private void enqueue(String jid, int flags, long profileTs)
	{
		long now = System.currentTimeMillis();
		
		lastQueued.put(jid, new Long(now));

		pending.addElement(new PhotoRequest(jid, flags, profileTs));
		startWorker();
	}

	public final boolean isRecent(String jid, long statusTime,
		String myJid)
	{
		boolean result = false;

		do
		{
			if (shouldSkip(jid, myJid, 180000))
			{
				break;
			}

			long now = System.currentTimeMillis();

			if (Math.abs(now - statusTime) > 604800000)
			{
				break;
			}

			result = true;
		}
		while(false);

		return result;
	}

	public final void requestRefresh(String jid, long photoTime,
		long statusTime, long profileTs, String myJid, int maxFlags)
	{
		do
		{
			if (shouldSkip(jid, myJid, 180000))
			{
				break;
			}

			int flags = 0;

			long now = System.currentTimeMillis();

			// Sets bit 1 when the photo time is more than seven days from now, and bit 2 when the
			// status is over twelve hours old or predates the last action time. Only bits also set
			// in maxFlags are kept, and nothing is queued if none remain.
			if (Math.abs(now - photoTime) > 604800000)
			{
				flags |= 1;
			}

			if (Math.abs(now - statusTime) > 43200000
				|| statusTime < ChatSessionManager.getInstance().getLastActionTime())
			{
				flags |= 2;
			}

			if ((flags &= maxFlags) == 0)
			{
				break;
			}

			enqueue(jid, flags, profileTs);
		}
		while(false);
	}

	public final void requestIfStale(String jid, long cacheTime,
		String myJid)
	{
		do
		{
			if (shouldSkip(jid, myJid, 60000))
			{
				break;
			}

			long now = System.currentTimeMillis();
			long diff = Math.abs(now - cacheTime);
			
			if (diff < 60000)
			{
				break;
			}

			enqueue(jid, 1, 0);
		}
		while(false);
	}

	public final void forget(String jid)
	{
		lastQueued.remove(jid);
	}

	void sendBatch() throws InterruptedException
	{
		int numReqs = pending.size();
		int batchSize = Math.min(numReqs, 35);
		PhotoRequest[] batch = new PhotoRequest[batchSize];

		for (int ii = 0; ii < batchSize; ii++)
		{
			// Takes from the end, newest first: with 50 pending, the batch holds entries 49 down
			// to 15 and setSize leaves 15.
			batch[ii] = (PhotoRequest) pending.elementAt(numReqs - 1 - ii);
		}

		pending.setSize(numReqs - batchSize);

		AppUtils.logEntry(-4720035637922034873L,
			new Object[] {String.valueOf(batchSize)});

		synchronized(this)
		{
			batchDone = false;
			ChatSessionManager.getInstance().sendBatch(batch);

			// Loops on the flag, so a wakeup that comes before onBatchDone has run does not end
			// the wait.
			while (!batchDone)
			{
				wait();
			}
		}

		long doneTime = System.currentTimeMillis();
		TaskQueue taskQueue = ChatSessionManager.getInstance().getTaskQueue();

		for (int ii = 0; ii < batchSize; ii++)
		{
			PhotoRequest req = batch[ii];

			if ((req.flags & 1) != 0)
			{
				Vector tasks = taskQueue.findResults(TaskQueue.toKey(req.key));
				int numTasks = tasks.size();

				for (int jj = 0; jj < numTasks; jj++)
				{
					MediaResult result = (MediaResult) tasks.elementAt(jj);
					result.timestamp = doneTime;
				}
			}

			if ((req.flags & 2) != 0)
			{
				ChatSessionManager csm = ChatSessionManager.getInstance();
				CacheEntry3 record = csm.getCachedContact(req.key);

				if (record != null)
				{
					record.fetchTime = doneTime;
				}
			}
		}
	}

	public final synchronized void onBatchDone()
	{
		AppUtils.logEntry(-8538069400778020439L,
			new Object[0]);
		batchDone = true;
		notifyAll();
	}

	private synchronized void startWorker()
	{
		if (worker != null)
		{
			return;
		}

		worker = new PhotoPoller(this, "profile photo poller");
		worker.start();
	}

	/**
	 * Clearing worker under the same lock as startWorker means a request that arrives after this
	 * check starts a new poller.
	 */
	synchronized boolean stopWorkerIfIdle()
	{
		boolean done = pending.isEmpty();

		if (done)
		{
			worker = null;
		}

		return done;
	}
}
