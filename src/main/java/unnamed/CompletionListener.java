package unnamed;

/**
 * Notified with no arguments once the caller's action has finished.
 */
public interface CompletionListener
{
	// on completion
	void onDone();
}
