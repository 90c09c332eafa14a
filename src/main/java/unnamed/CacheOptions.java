package unnamed;

/**
 * Turns the string keys (and string values) of a cdb index into their UTF-8
 * bytes and back.
 */
public final class CacheOptions implements ObjectSerializer
{
	public final byte[] serialize(Object obj)
	{
		return AppUtils.encodeUtf8((String) obj, false);
	}

	public final Object deserialize(byte[] bytes)
	{
		return AppUtils.decodeUtf8(bytes, false);
	}
}
