/*
 * Thread that writes one UsageStats object to its file when run.
 */
package unnamed;

final class SaveTask extends SafeThread {

	private final UsageStats target;

	SaveTask(UsageStats stats, String name) {
		super(name); 
		this.target = stats;
	}

	public final void execute() {
		UsageStats.saveNow(this.target); 
	}
}
