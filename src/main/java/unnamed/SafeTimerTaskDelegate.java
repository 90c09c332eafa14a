package unnamed;

/** 
 * This class is a delegate for the {@link SafeTimerTask}, which is derived 
 * from {@link java.util.TimerTask} and so cannot also be derived from 
 * {@link SafeTask}.
 * <p> 
 * The {@link #execute()} method calls the owner's {@link SafeTimerTask#execute()} method.
 */
final class SafeTimerTaskDelegate extends SafeTask {

	/** The owner of this delegate */
	private final SafeTimerTask owner;

	/** Creates a delegate for the given {@link SafeTimerTask}. */
	SafeTimerTaskDelegate( SafeTimerTask owner, String label, int mode) {
		super( label, mode);
		this.owner = owner;
	}

	/** Runs the owner's work. */
	final public void execute() {
		// Reaches the owner's protected execute(), which is accessible because both classes are in
		// the same package.
		owner.execute();
	}
	
}
