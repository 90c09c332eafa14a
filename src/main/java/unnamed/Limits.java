package unnamed;

public final class Limits
{
	// Largest pre-key id: key ids go out as 3 bytes (ByteUtils.int24ToBytes)
	public static final int MAX_VALUE = 0xFFFFFF;
}
