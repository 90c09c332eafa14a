/*
 * Callback receiving whether an operation succeeded, with a reason string.
 */
package unnamed;

public interface StatusListener {
	public abstract void report(boolean success, String reason);
}
