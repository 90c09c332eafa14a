package unnamed;

/**
 * A change of the entry (CacheEntry3) that the contact cache keeps for a
 * jid, written to the cache as an update and applied when the entry is read
 * (see UpdateMerger): what the phone book says about the jid, the time its
 * status was checked and changed, or only its flag. Two changes that meet
 * in the cache are kept as one that applies both in turn.
 */
public final class ContactUpdate
{
	static final byte PHONE_BOOK = 1;
	static final byte TIMES = 2;
	static final byte FLAG = 3;
	static final byte BOTH = 4;

	final byte kind;

	Callback2 value;
	boolean flag;

	long checkedTime;
	long modifiedTime;
	String lastStatusValue;

	ContactUpdate first;
	ContactUpdate then;

	public ContactUpdate(Callback2 value, boolean flag)
	{
		this.kind = PHONE_BOOK;
		this.value = value;
		this.flag = flag;
	}

	public ContactUpdate(long checkedTime, long modifiedTime, String lastStatusValue)
	{
		this.kind = TIMES;
		this.checkedTime = checkedTime;
		this.modifiedTime = modifiedTime;
		this.lastStatusValue = lastStatusValue;
	}

	public ContactUpdate(boolean flag)
	{
		this.kind = FLAG;
		this.flag = flag;
	}

	ContactUpdate(ContactUpdate first, ContactUpdate then)
	{
		this.kind = BOTH;
		this.first = first;
		this.then = then;
	}

	// The entry after the change; entry is null when the cache has none
	final CacheEntry3 applyTo(CacheEntry3 entry)
	{
		switch(this.kind)
		{
			case PHONE_BOOK:
				return new CacheEntry3(this.value, this.flag, entry);
			case TIMES:
				return new CacheEntry3(this.checkedTime, this.modifiedTime, this.lastStatusValue, entry);
			case FLAG:
				if(entry != null)
				{
					entry.flag = this.flag;
				}
				return entry;
			default:
				return this.then.applyTo(this.first.applyTo(entry));
		}
	}
}
