package unnamed;

import java.util.TimerTask;

/**
 * TimerTask that runs through a SafeTask delegate. Subclasses override execute(), because run() is
 * final.
 */
public class SafeTimerTask extends TimerTask {
	
	/** Holds the delegate object that does the actual work. */
	private final SafeTask delegate;

	/** Creates a {@link SafeTimerTask} with the given label and intended mode. */
	protected SafeTimerTask( String label, int mode) {
		delegate = new SafeTimerTaskDelegate( this, "safe timer task " + label, mode);
	}
	
	/** Runs the delegate, which in turn calls {@link #execute()}. */
	public final void run() {
		delegate.run();
	}
	
	/** Override to do the task's work. */
	protected void execute() {}
}
