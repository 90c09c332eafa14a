/*
 * Invalidates one widget at a set deadline as a timer task, first removing itself from its
 * scheduler's pending list. The widget is weakly held, so a collected widget is skipped.
 */
package unnamed;

import java.lang.ref.WeakReference;

final class RepaintRequest extends SafeTimerTask {
	private final RepaintScheduler scheduler;
	private final WeakReference target;
	public final long deadline;

	public RepaintRequest(RepaintScheduler scheduler, Widget target,
			long pendingUntil) {
		super(new StringBuffer().append(scheduler).append(" fld ").append(target).toString(), 1);
		this.scheduler = scheduler;
		this.target = new WeakReference(target);
		deadline = pendingUntil;
	}

	public final Widget getTarget() {
		return (Widget) target.get();
	}

	public final void execute() {
		scheduler.cancelRequest(this);
		Widget component;
		if ((component = getTarget()) != null)
			component.invalidate();
	}

}
