/*
 * Background thread that drains the task queue held by a MessagingService, running tasks in
 * batches outside the queue lock. Each pass copies and replaces the shared task vector under the
 * service's lock, then runs the tasks one by one. A failed run is retried with a short sleep, and
 * repeating tasks are put back on the queue. Pending weight drops as each task finishes, waiters
 * on the lock are notified, and the worker clears itself from the service once the queue is empty.
 */
package unnamed;

import java.util.Vector;

final class AsyncDbWorker extends SafeThread {
	private final String baseName;
	private final MessagingService queue;

	private AsyncDbWorker(MessagingService queue) {
		super("async db worker");
		this.queue = queue;
		// Keeps the thread's starting name so it can be restored after each task relabels it.
		this.baseName = name;
	}

	/**
	 * The finally block clears the service's worker reference even when processing throws, but
	 * only if the reference still points to this thread.
	 */
	public final void execute() {
		try {
			processQueue();
		} finally {
			synchronized (MessagingService.getLock(queue)) {
				if (MessagingService.getWorker(queue) == this) // not a worker started since this one's queue ran out
					MessagingService.setWorker(queue, (SafeThread) null);
			}
		}
	}

	/**
	 * Sets the current thread's priority and returns the previous one so the caller can restore
	 * it. Passing -1 skips the change. -1 is returned if reading the priority fails, and errors
	 * are logged rather than thrown.
	 */
	private static int applyPriority(int priority) {
		int prevPri = -1;
		try {
			Thread currThread;
			prevPri = (currThread = Thread.currentThread()).getPriority();
			if (priority != -1) currThread.setPriority(priority);
		} catch (Throwable _ex) {
			AppUtils.logEntryUnflushed(-765922136716037359L, new Object[]{_ex});
		}
		return prevPri;
	}

	private void processQueue() {
		do {
			NetTask tasks[];
			synchronized (MessagingService.getLock(queue)) {
				// Wakes anything waiting on the lock at the start of each pass.
				MessagingService.getLock(queue).notifyAll();

				// An empty queue ends the worker: the worker reference and pending weight are
				// reset under the same lock that guards the tasks.
				if (MessagingService.getTasks(queue).isEmpty()) {
					MessagingService.setWorker(queue, (SafeThread) null);
					MessagingService.setPendingWeight(queue, 0);
					return;
				}

				// Snapshotting and replacing the vector sends tasks added during this batch to the
				// next pass.
				tasks = new NetTask[MessagingService.getTasks(queue).size()];
				MessagingService.getTasks(queue).copyInto(tasks);
				MessagingService.setTasks(queue, new Vector());
			}

			for (int t = 0; t < tasks.length; t++) {
				NetTask task = tasks[t];
				// Clears the array slot so the batch array stops referencing the task.
				tasks[t] = null;

				final int dataOp = NetTask.getWeight(task);

				// Puts the current task in the thread name, which the failure log below records.
				this.name = baseName + " (task " + task + ')';

				try {
					int processLoops = 0;
					boolean done;
					do {
						NetTask.setPaused(task, false);

						// When the precondition is not ready, done becomes true without running
						// the task.
						boolean ready = true;
						if (task.precondition != null) {
							ready = task.precondition.isReady();
						}

						final int priority = task.getPriority();
						int prevPri = -1;
						// Only priorities 1 to 10 are applied; any other value runs at the current
						// priority.
						if ((priority > 0) && (priority <= 10)) {
							prevPri = applyPriority(priority);
						}

						// the task only runs when its precondition is ready
						done = !(ready && !task.run());

						if (prevPri != -1) {
							applyPriority(prevPri);
						}

						// After the 7th failed run the task is given up with a log entry. Earlier
						// failures mark the service as retrying and sleep 333 ms before the next
						// attempt.
						if (!done) {
							if (++processLoops >= 7) {
								AppUtils.logEntry(4896693173831881691L, new Object[]{
									String.valueOf(task.toString())
								});
								MessagingService.setRetrying(queue, false);
								break;
							}

							MessagingService.setRetrying(queue, true);

							AppUtils.logEntry(100496673854644583L, new Object[]{
								String.valueOf(t + 1),
								String.valueOf(tasks.length),
								String.valueOf(MessagingService.getTasks(queue).size()),
								String.valueOf(task.toString())
							});

							AppUtils.sleepMs(333L);
						} else if (NetTask.isRepeating(task)) {
							// a repeating task that is last in the batch runs again while nothing else is queued
							if (t == (tasks.length - 1)) {
								synchronized (MessagingService.getLock(queue)) {
									if (MessagingService.getTasks(queue).isEmpty()) {
										done = false;
									}
								}
							}
						} else {
							// A completed non-repeating task clears the retrying flag and fires
							// its callback.
							MessagingService.setRetrying(queue, false);
							if (task.callback != null) {
								task.callback.onComplete();
							}
						}
					} while (!done);
				} catch (Throwable _ex) {
					// Nulling the task skips the re-enqueue and memory check below.
					task = null;

					AppUtils.logEntry(-3214429166358536296L, new Object[]{
						String.valueOf(name),
						_ex
					});

					// Out-of-memory and missing-class errors are wrapped in SelfKillExceptions
					// with different flags. Other failures are reported.
					if (_ex instanceof OutOfMemoryError) {
						final SelfKillException _ex_ose;
						_ex_ose = new SelfKillException("Self kill in async db worker", true, false);
						_ex_ose.handleOutOfMemory();
					} else if (_ex instanceof NoClassDefFoundError) {
						final SelfKillException _ex_ncdfe;
						_ex_ncdfe = new SelfKillException("Self kill in async db worker NoClassDefFoundError", false, true);
						_ex_ncdfe.handleOutOfMemory();
					} else if (_ex instanceof SelfKillException) {
						((SelfKillException) _ex).handleOutOfMemory();
					} else {
						reportError(_ex);
					}
				}

				this.name = baseName;

				synchronized (MessagingService.getLock(queue)) {
					// Subtracts this task's weight with a floor of 0, so pending 5 minus weight 8
					// gives 0, then wakes waiters.
					MessagingService.setPendingWeight(queue, Math.max(MessagingService.getPendingWeight(queue) - dataOp, 0));
					MessagingService.getLock(queue).notifyAll();
				}

				if (task != null) {
					if (NetTask.isRepeating(task)) {
						// Repeating tasks go back on the queue for a later pass.
						queue.enqueue(task);

						AppUtils.logEntry(-5457013475992877133L, new Object[]{
							String.valueOf(task),
							String.valueOf(MessagingService.getPendingWeight(queue))
						});
					} else {
						final Runtime rt = Runtime.getRuntime();

						final long freeMem = rt.freeMemory();

						boolean doGc = false;
						// Below 50000 bytes free, and when AppState.isNotStateThree holds, a GC
						// runs. It runs at once if the sync is not recent; otherwise it runs only
						// when the tracker is idle and the sync is not very recent. Each GC marks
						// the sync time.
						if (AppState.isNotStateThree() && (freeMem < 50000L)) {
							if (LicenseStore.isSyncRecent()) {
								ActivityTracker.getInstance();
								if (ActivityTracker.isIdle() && (!LicenseStore.isSyncVeryRecent())) {
									doGc = true;
									LicenseStore.markSyncTime();
									rt.gc();
								}
							} else {
								doGc = true;
								LicenseStore.markSyncTime();
								rt.gc();
							}
						}
						AppUtils.logEntry(-3352387412895721423L, new Object[]{
							String.valueOf(task),
							String.valueOf(MessagingService.getPendingWeight(queue)),
							String.valueOf(freeMem) + (doGc ? "; free mem after gc: " + rt.freeMemory() : "")
						});

					}

				}
			}
		} while (true);
	}

	/**
	 * Package-level constructor; the byte argument is ignored.
	 */
	AsyncDbWorker(MessagingService queue, byte unused) {
		this(queue);
	}
}
