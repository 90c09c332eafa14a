package unnamed;

/**
 * Allows objects to receive notifications of request completion.
 *
 */
public interface RequestListener {

	/**
	 * Both callbacks run on the request's own thread, not the caller's.
	 */
	public void onRequestDone(ServerRequest req);

	public void onRequestError(ServerRequest req, String reason, Throwable exception);

	/**
	 * Returns the custom reason to be sent to the server.
	 */
	public String getReason2();
}
