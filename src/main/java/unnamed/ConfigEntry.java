/*
 * Holds one setting's lookup key, type code and default value, while subclasses turn override
 * strings into typed values through parseValue.
 */
package unnamed;

public abstract class ConfigEntry
{
	public final String key;
	public final int typeCode;
	public final Object defaultValue;

	private ConfigEntry(String key, int typeCode, Object defaultValue)
	{
		this.key = key;
		this.typeCode = typeCode;
		this.defaultValue = defaultValue;
	}

	public abstract Object parseValue(String s);

	// package-level entry point; the byte parameter is unused
	ConfigEntry(String key, int typeCode, Object defaultValue, byte unused)
	{
		this(key, typeCode, defaultValue);
	}
}
