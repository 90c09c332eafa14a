package unnamed;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A {@link java.util.Timer} whose schedule methods report failures instead of
 * throwing them.
 * <p>
 * Instances register with {@link SafeTask} when created and unregister when
 * cancelled.
 */
public class SafeTimer extends Timer {
	
	/** The label shown in {@link #describe()}. */
	private String label;

	/** The intended mode: 1 is foreground, 2 is background. */
	private int mode;

	/** A timestamp recording the time of construction, for reference. */
	public final long startTime;

	/** Number of schedule calls on this instance, for debugging. */
	public int scheduleCount = 0;

	/** Creates a SafeTimer with the given label and intended operation mode.*/
	public SafeTimer (String label, int mode) {
		super();
		// String.valueOf turns a null label into "null", so describe() never dereferences null.
		this.label = String.valueOf( label);
		this.mode = mode;
		startTime = System.currentTimeMillis();
		// Registered on construction and unregistered only in cancel(), so a timer that is never
		// cancelled stays registered.
		SafeTask.register( this);
	}

	/**
	 * Return a string describing the instance, for debugging.
	 */
	public final String describe() {
		// toString() wraps this text in [ ], so brackets in the label are replaced with braces.
		String result = this.label.replace('[','{').replace(']','}');
		if (mode==1) {
			result += " (FG)";
		} else if (mode==2) {
			result += " (BG)";
		}
		return result;
	}
	
	/** returns a string representing the instance. */
	public String toString() {
		return super.toString() + " [" + describe() + ']';
	}
	
	/** perform the overridden action and unregister the timer from {@link SafeTask}. */
	public void cancel() {
		super.cancel();
		SafeTask.unregister(this);
	}

	/** perform the overridden action and increase the {@link #scheduleCount}. */
	public void schedule(TimerTask task, Date dt) {
		try {
			// Counted before the call, so schedules that Timer rejects, such as on a cancelled
			// timer or with a negative delay, are counted too.
			scheduleCount++;
			super.schedule(task, dt);
		} catch (Throwable t) {
			// Failures are logged and reported instead of being thrown, so callers never see
			// Timer's exceptions.
			reportError(t);
		}
	}

	/** perform the overridden action and increase the {@link #scheduleCount}. */
	public void schedule(TimerTask task, Date dt, long interval) {
		try {
			scheduleCount++;
			super.schedule(task, dt, interval);
		} catch (Throwable t) {
			reportError(t);
		}
	}

	/** perform the overridden action and increase the {@link #scheduleCount}. */
	public void schedule(TimerTask task, long delay) {
		try {
			scheduleCount++;
			super.schedule(task, delay);
		} catch (Throwable t) {
			reportError(t);
		}
	}

	/** perform the overridden action and increase the {@link #scheduleCount}. */
	public void schedule(TimerTask task, long delay, long interval) {
		try {
			scheduleCount++;
			super.schedule(task, delay, interval);
		} catch (Throwable t) {
			reportError(t);
		}
	}

	/** perform the overridden action and increase the {@link #scheduleCount}. */
	public void scheduleAtFixedRate(TimerTask task, Date dt, long interval) {
		try {
			scheduleCount++;
			super.scheduleAtFixedRate(task, dt, interval);
		} catch (Throwable t) {
			reportError(t);
		}
	}

	/** perform the overridden action and increase the {@link #scheduleCount}. */
	public void scheduleAtFixedRate (TimerTask task, long delay, long interval) {
		try {
			scheduleCount++;
			super.scheduleAtFixedRate(task, delay, interval);
		} catch (Throwable t) {
			reportError(t);
		}
	}

	/**
	 * Report an error from a method by logging and with a crash report.
	 * @param t the exception caught
	 */
	private void reportError(Throwable t) {
		String s = toString().replace(':', ';');
		AppUtils.logRecord( 2350297385761994271L, new Object[] { s, t});
		LicenseStore.reportException( true, new StringBuffer( "safe timer ").append( s).toString(), t);
	}

}
