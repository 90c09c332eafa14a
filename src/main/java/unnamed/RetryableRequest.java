package unnamed;

/**
 * Adds cancel and retry queries to a media handler.
 */
public interface RetryableRequest extends MediaHandler {
	/**
	 * Returns whether this request can be canceled.
	 */
	public boolean isCancellable();

	/**
	 * Returns whether this request may be retried.
	 */
	public boolean isRetryable();
}
