package unnamed;

/**
 * Where the phone number of a jid is in the phone book: the uid of the
 * contact record and the index of the number in it.
 */
public final class RecordSlot
{
	public final String key;
	public final int index;

	public RecordSlot(String key, int index)
	{
		this.key = key;
		this.index = index;
	}
}
