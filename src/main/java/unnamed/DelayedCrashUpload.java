/*
 * Runs as a named SafeThread that sleeps 60000 ms and then starts the given Uploader.
 */
package unnamed;

final class DelayedCrashUpload extends SafeThread {
	private final Uploader uploader;
	private final CrashLogReporter owner;

	DelayedCrashUpload(CrashLogReporter owner, String string,
			Uploader uploader) {
		super(string);
		this.owner = owner;
		this.uploader = uploader;
	}

	public final void execute() {
		AppUtils.sleepMs(60000L);
		uploader.start();
	}
}
