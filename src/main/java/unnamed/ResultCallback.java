/*
 * Reports one request's outcome: a result string, or an error text that may be null.
 */
package unnamed;

public interface ResultCallback {
	public void onSuccess(String result);

	public void onFailure(String error);
}
