package unnamed;

public final class BuildFlags
{
	// Contact cache directories are set up again each time the caches are opened:
	// the status-checked times are kept as files in one of them.
	private static final boolean cacheReset = true;

	public static boolean isCacheResetEnabled()
	{
		return cacheReset;
	}
}
