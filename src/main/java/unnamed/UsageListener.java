package unnamed;

/**
 * Implemented by screens that redraw when the usage statistics are replaced.
 */
public interface UsageListener {

	/**
	 * Notifies the listener that the stats have changed.
	 *
	 * @param newStats
	 *            the new UsageStats object
	 */
	public void onStatsChanged(UsageStats newStats);
}
