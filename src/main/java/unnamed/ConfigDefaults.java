/*
 * Builds the list of setting values from a fixed table of typed entries. applyOverrides looks up
 * each entry's key in a string table, parses any override through that entry, and falls back to
 * the entry's default when the key is absent or parsing gives null. loadDefaults runs the same
 * path with an empty table.
 */
package unnamed;

import java.util.Hashtable;

public final class ConfigDefaults
{
	/**
	 * A multiplier scales only parsed overrides, not defaults; for example an override of "5000"
	 * for image_max_kbytes becomes the Long 5120000.
	 */
	private static ConfigEntry[] defaults = {
			new LongConfigEntry("max_participants", 13, 0x33),
			new LongConfigEntry("max_subject", 14, 0x19),
			new LongConfigEntry("max_groups", 15, 0x100),
			new LongConfigEntry("image_max_kbytes", 52, 0x500000, true, 1024),
			new LongConfigEntry("image_max_edge", 53, 1600),
			new LongConfigEntry("image_quality", 54, 80),
			new LongConfigEntry("max_list_recipients", 55, 256),
			new LongConfigEntry("readreceipts", 69, 0),
			new LongConfigEntry("qr", 76, 0)
		};

	public static SettingEntry[] loadDefaults()
	{
		return applyOverrides(new Hashtable(1));
	}

	public static SettingEntry[] applyOverrides(Hashtable overrides)
	{
		int numDefaults = defaults.length;
		SettingEntry[] res = new SettingEntry[numDefaults];

		for (int i = 0; i < numDefaults; i++)
		{
			ConfigEntry entry = defaults[i];

			String changedValue = (String)overrides.get(entry.key);

			Object val = null;

			if (changedValue != null)
				val = entry.parseValue(changedValue);

			if (val == null)
				val = entry.defaultValue;

			res[i] = new SettingEntry(entry.typeCode, val);
		}

		return res;
	}
}
