package unnamed;

/**
 * The payload of a received notification: its data, how the data is
 * encoded and its type.
 */
public final class ContactInfo
{
	public final String data;
	public final String encoding;
	public final String type;

	public ContactInfo(String data, String encoding, String type)
	{
		this.data = data;
		this.encoding = encoding;
		this.type = type;
	}
}
