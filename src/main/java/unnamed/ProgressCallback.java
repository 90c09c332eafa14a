/*
 * Single callback through which an operation reports the exception that stopped it.
 */
package unnamed;

public interface ProgressCallback {

	void onError(Exception ex);
}
