/*
 * Holds one image request's parameters and its listener, and sends the request at most once
 * through a Defaults connection, caching the id that the connection returns.
 */
package unnamed;

public final class PendingRequest {

	private String path;
	private int requestId;
	private int width;
	private int height;
	private int format;
	private String tag;

	public final ResultCallback listener;
	
	private int resultId;
	
	private boolean submitted = false;
	
	public PendingRequest(String path, int requestId, int width, int height, int format, String tag, ResultCallback listener) {
		this.path = path;
		this.requestId = requestId;
		this.width = width;
		this.height = height;
		this.format = format;
		this.tag = tag;
		this.listener = listener;
	}

	// Sends the request only once; later calls return the first id.
	public final int submit(Defaults connection) {
		if (!this.submitted) {
			this.submitted = true;

			String filePath = AppUtils.resolvePath(this.path);

			// A positive requestId selects the by-id call; any other value, such as the -1 that
			// RequestQueue passes from enqueueScaled, sends width and height instead.
			if (this.requestId > 0) {
				this.resultId = connection.sendImageById(filePath, this.requestId, this.format, this.tag);
			} else {
				this.resultId = connection.sendImageSized(filePath, this.width, this.height, this.format, this.tag);
			}
		}

		return this.resultId;
	}
}
