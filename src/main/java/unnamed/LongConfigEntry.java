/*
 * Config entry for integer settings. The default and any parsed override become an Integer, or a
 * Long when useLong is set. Overrides are multiplied by multiplier before boxing.
 */
package unnamed;

public final class LongConfigEntry extends ConfigEntry
{
	private boolean useLong;
	private long multiplier;

	public LongConfigEntry(String key, int typeCode, long defaultValue)
	{
		this(key, typeCode, defaultValue, false, 1);
	}

	public LongConfigEntry(String key, int typeCode, long defaultValue, boolean useLong, long multiplier)
	{
		super(key, typeCode, (Object)(useLong ? (Object)(new Long(defaultValue)) : (Object)(new Integer((int)defaultValue))), (byte)0);

		this.useLong = useLong;
		this.multiplier = multiplier;
	}

	public final Object parseValue(String s)
	{
		try
		{
			long intVal = Long.parseLong(s);

			if (useLong)
				return new Long(intVal * multiplier);
			else
				return new Integer((int)(intVal * multiplier));
		}
		catch (NumberFormatException e)
		{
			// Non-numeric text is logged and gives null, which lets the caller fall back to the
			// default.
			AppUtils.logEntry(8281265759565274977L, new Object[] { "" + key, e });
			return null;
		}
	}
}
