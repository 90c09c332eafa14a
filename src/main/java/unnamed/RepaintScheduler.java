/*
 * Batches delayed widget repaints on a timer, keeping at most one pending request per widget in a
 * list guarded by its own lock. After cancel, every public method returns at once.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

final class RepaintScheduler extends SafeTimer {
	private boolean cancelled;
	private final Object lock;
	private final Vector pending;

	public RepaintScheduler(String name) {
		super(new StringBuffer("repaint ").append(name).toString(), 1);
		cancelled = false;
		lock = new Object();
		pending = new Vector(5);
	}

	public final void cancel() {
		if (cancelled)
			return;
		cancelled = true;
		super.cancel();
		synchronized (lock) {
			pending.removeAllElements();
		}
	}

	public final void cancelPending() {
		if (cancelled)
			return;
		synchronized (lock) {
			int count = pending.size();
			for (int index = 0; index < count; index++) {
				RepaintRequest request;
				(request = (RepaintRequest) pending.elementAt(index)).cancel();
			}

			pending.removeAllElements();
		}
	}

	public final void cancelRequest(RepaintRequest target) {
		if (cancelled || target == null)
			return;
		synchronized (lock) {
			target.cancel();
			pending.removeElement(target);
		}
	}

	/**
	 * timeout is a delay in milliseconds from now. An existing request for the same widget is kept
	 * if its deadline is no later than the new one; otherwise it is cancelled and replaced in
	 * place. Requests whose widget was collected are dropped during the scan, with index and count
	 * stepped back so no entry is skipped.
	 */
	public final void scheduleRepaint(Widget target, long timeout) {
		if (target == null || cancelled)
			return;
		synchronized (lock) {
			long whenMillis = System.currentTimeMillis() + timeout;
			RepaintRequest request = new RepaintRequest(this, target,
					whenMillis);
			boolean found = false;
			int count = pending.size();
			int index = 0;
			do {
				if (index >= count)
					break;
				RepaintRequest existing;
				Widget fld;
				if ((fld = (existing = (RepaintRequest) pending
						.elementAt(index)).getTarget()) == target) {
					if (existing.deadline <= request.deadline)
						return;
					existing.cancel();
					pending.setElementAt(request, index);
					found = true;
					break;
				}
				if (fld == null) {
					existing.cancel();
					pending.removeElementAt(index--);
					count--;
				}
				index++;
			} while (true);
			if (!found)
				pending.addElement(request);
			schedule(request, new Date(request.deadline));
		}
	}

}
