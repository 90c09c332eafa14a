/*
 * Extends Uploader so that, after the base completion handling, an optional callback runs on each
 * completion, whether or not the upload succeeded.
 */
package unnamed;

import java.util.Vector;

final class CrashLogUploader extends Uploader {
	private final CrashLogReporter owner;
	private final Runnable callback;

	CrashLogUploader(CrashLogReporter owner, String url,
			String prefix, String fileName, String contentType,
			String[] uploadList, Vector parts,
			Vector attempts, Runnable callback) {
		super(url, prefix, fileName, contentType, uploadList, parts,
				attempts);
		this.owner = owner;
		this.callback = callback;
	}

	public final void onComplete(boolean success,
			String fileName, Throwable error) {
		super.onComplete(success, fileName, error);
		if (callback != null) {
			callback.run();
		}
	}
}
