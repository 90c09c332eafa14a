package unnamed;

/**
 * What the phone book says about a jid found by the contact sync: the
 * contact and number it belongs to, the type of that number and the name
 * of the contact.
 */
public final class Callback2
{
	public final RecordSlot record;
	public final byte state;
	public final String name;

	public Callback2(RecordSlot record, byte state, String name)
	{
		this.record = record;
		this.state = state;
		this.name = name;
	}
}
