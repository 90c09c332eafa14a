package unnamed;

/**
 * A change of the capability bits stored for a jid, written to the
 * capabilities index as an update and applied to the stored
 * {@link CapRecord} by {@link VuCodec}: the bits outside clearFlags are
 * cleared, then setFlags are set, and the record takes the time of the change.
 */
public final class ChangeEvent
{
	public int type;
	public long setFlags;
	public long clearFlags;
	public long time = System.currentTimeMillis();
}
