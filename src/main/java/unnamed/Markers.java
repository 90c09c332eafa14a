package unnamed;

import java.util.Date;

public final class Markers
{
	// Start marker of a background run in the log: platform, locale and start time,
	// so that one run can be told from the next when the log is read back.
	public static void write()
	{
		AppUtils.logEntry(-3378299973848364905L, new Object[] {
			System.getProperty("microedition.platform") + "",
			System.getProperty("microedition.locale") + "",
			new Date().toString() });
	}
}
