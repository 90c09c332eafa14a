package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * The contact syncer's session with the phone book. On request it goes over
 * the contacts in the order of their names, one contact a step, reporting
 * each to the syncer (SyncEvents); while idle it looks at the phone book
 * every minute and reports the contacts added, changed and removed. Only
 * contacts with phone numbers are reported. Its thread does all of that, so
 * the syncer's answers never nest.
 */
final class SyncSession extends SafeThread
{
	// The types of phone numbers
	public static final byte TYPE_OTHER = 0;
	public static final byte TYPE_MOBILE = 1;
	public static final byte TYPE_HOME = 2;
	public static final byte TYPE_WORK = 3;
	public static final byte TYPE_FAX = 4;
	public static final byte TYPE_PAGER = 5;
	public static final byte TYPE_ASSISTANT = 6;
	public static final byte TYPE_SMS = 7;

	private static final long POLL_INTERVAL = 60000L;

	private final SyncEvents owner;
	private final Object lock = new Object();

	private boolean open = false;
	private boolean watching = false;

	// The contacts of the pass in progress, null if none
	private Vector pass = null;
	private int next = 0;
	private boolean singleStep = false;
	private String afterUid = null;
	private int pendingSteps = 0;
	private int stepSize = 1;

	// uid -> hash of the contacts last seen
	private Hashtable known = new Hashtable();

	SyncSession(ContactSyncer owner)
	{
		super("SAPI contact session");
		this.owner = owner;
	}

	// The label of a type of phone number
	public static int stateLabelId(int type)
	{
		switch(type)
		{
			case TYPE_MOBILE:
				return 319;
			case TYPE_HOME:
				return 316;
			case TYPE_WORK:
				return 611;
			case TYPE_FAX:
				return 320;
			case TYPE_PAGER:
				return 609;
			case TYPE_ASSISTANT:
				return 322;
			case TYPE_SMS:
				return 610;
			default:
				return 318;
		}
	}

	// Opens the phone book; the syncer is told once it is open
	public final void connect() throws PIMException
	{
		Vector contacts = readPhoneBook();

		synchronized(this.lock)
		{
			this.known = hashesOf(contacts);
			this.open = true;
		}

		AppUtils.logEntry(-6172496097374158104L, new Object[] {contacts.size() + ""});
		this.start();
		this.owner.setFinished();
	}

	// Starts a pass over all contacts
	public final void prepare()
	{
		synchronized(this.lock)
		{
			this.pass = null;
			this.next = 0;
			this.singleStep = false;
			this.afterUid = null;
			this.pendingSteps = 0;
		}
	}

	// The next step gives the contact that follows the one with this uid
	public final void setCurrentName(String uid)
	{
		synchronized(this.lock)
		{
			this.pass = null;
			this.next = 0;
			this.singleStep = true;
			this.afterUid = uid;
			this.pendingSteps = 0;
		}
	}

	// Asks for one step: the next contact, or the end of the pass; a step passes over at most skip contacts without numbers
	public final void advance(int skip)
	{
		synchronized(this.lock)
		{
			this.stepSize = Math.max(skip, 1);
			++this.pendingSteps;
			this.lock.notify();
		}
	}

	// Ends the pass in progress; ready: look for changes of the phone book from now on
	public final void finish(boolean ready)
	{
		synchronized(this.lock)
		{
			this.pass = null;
			this.singleStep = false;
			this.afterUid = null;
			this.pendingSteps = 0;
			this.watching = ready;
			this.lock.notify();
		}
	}

	public final void execute() throws InterruptedException
	{
		long lastPoll = System.currentTimeMillis();

		while(true)
		{
			boolean step;

			synchronized(this.lock)
			{
				while(this.pendingSteps == 0
					&& !(this.watching && this.pass == null && System.currentTimeMillis() - lastPoll >= POLL_INTERVAL))
				{
					this.lock.wait(this.watching ? POLL_INTERVAL : 0L);
				}

				step = this.pendingSteps > 0;

				if(step)
				{
					--this.pendingSteps;
				}
			}

			try
			{
				if(step)
				{
					this.step();
				}
				else
				{
					this.poll();
					lastPoll = System.currentTimeMillis();
				}
			}
			catch(PIMException e)
			{
				AppUtils.logEntry(-7266084029934022131L, new Object[] {e.toString() + ""});

				if(!step)
				{
					this.owner.onDisconnect(e.getMessage());
					return;
				}

				this.finish(this.watching);
				this.owner.onSystemFail(e.getMessage());
			}
		}
	}

	private void step() throws PIMException
	{
		Vector contacts;
		int at;
		int skip;
		boolean single;

		synchronized(this.lock)
		{
			if(this.pass == null)
			{
				this.pass = readPhoneBook();
				this.next = 0;

				if(this.afterUid != null)
				{
					this.next = indexOf(this.pass, this.afterUid) + 1;
				}
			}

			contacts = this.pass;
			at = this.next;
			skip = this.stepSize;
			single = this.singleStep;
		}

		int skipped = 0;

		while(at < contacts.size() && ((String[]) ((Hashtable) contacts.elementAt(at)).get("numbers")).length == 0)
		{
			++at;

			if(++skipped >= skip && at < contacts.size())
			{
				this.moveTo(contacts, at);
				this.owner.onDone("skipped " + skipped);
				return;
			}
		}

		if(at >= contacts.size())
		{
			this.endPass(contacts);
			this.owner.resumeSync();
			return;
		}

		Hashtable contact = (Hashtable) contacts.elementAt(at);

		if(single)
		{
			this.endPass(contacts);
		}
		else
		{
			this.moveTo(contacts, at + 1);
		}

		this.owner.onRemoveBatch(contact);
	}

	private void moveTo(Vector contacts, int at)
	{
		synchronized(this.lock)
		{
			if(this.pass == contacts)
			{
				this.next = at;
			}
		}
	}

	private void endPass(Vector contacts)
	{
		synchronized(this.lock)
		{
			if(this.pass == contacts)
			{
				this.pass = null;
				this.singleStep = false;
				this.afterUid = null;
			}
		}
	}

	// Compares the phone book with the contacts last seen and reports the differences
	private void poll() throws PIMException
	{
		Vector contacts = readPhoneBook();
		Hashtable before = this.known;
		Hashtable now = hashesOf(contacts);

		synchronized(this.lock)
		{
			this.known = now;
		}

		for(int i = 0; i < contacts.size(); ++i)
		{
			Hashtable contact = (Hashtable) contacts.elementAt(i);
			String uid = (String) contact.get("id");

			if(!now.containsKey(uid))
			{
				continue;
			}

			String hash = (String) before.get(uid);

			if(hash == null)
			{
				this.owner.onAdd(contact);
			}
			else if(!hash.equals(contact.get("hash")))
			{
				this.owner.onUpdate(contact);
			}
		}

		for(Enumeration e = before.keys(); e.hasMoreElements();)
		{
			String uid = (String) e.nextElement();

			if(!now.containsKey(uid))
			{
				Hashtable removed = new Hashtable();
				removed.put("id", uid);
				this.owner.onDelete(removed);
			}
		}
	}

	// uid -> hash of the contacts that have phone numbers
	private static Hashtable hashesOf(Vector contacts)
	{
		Hashtable hashes = new Hashtable();

		for(int i = 0; i < contacts.size(); ++i)
		{
			Hashtable contact = (Hashtable) contacts.elementAt(i);

			if(((String[]) contact.get("numbers")).length > 0)
			{
				hashes.put(contact.get("id"), contact.get("hash"));
			}
		}

		return hashes;
	}

	private static int indexOf(Vector contacts, String uid)
	{
		for(int i = 0; i < contacts.size(); ++i)
		{
			if(uid.equals(((Hashtable) contacts.elementAt(i)).get("id")))
			{
				return i;
			}
		}

		return -1;
	}

	// All contacts of the phone book, in the order of their names
	private static Vector readPhoneBook() throws PIMException
	{
		PIM pim = PIM.getInstance();
		String[] lists = pim.listPIMLists(PIM.CONTACT_LIST);

		if(lists == null || lists.length == 0)
		{
			throw new PIMException("no contact list");
		}

		// 1: read only
		ContactList list = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, 1, lists[0]);
		Vector contacts = new Vector();

		try
		{
			Enumeration items = list.items(list.createContact());

			while(items.hasMoreElements())
			{
				Hashtable contact = toHashtable((Contact) items.nextElement());

				if(contact != null)
				{
					insertByName(contacts, contact);
				}
			}
		}
		finally
		{
			list.close();
		}

		return contacts;
	}

	private static void insertByName(Vector contacts, Hashtable contact)
	{
		String name = ((String) contact.get("name")).toLowerCase();
		int at = contacts.size();

		while(at > 0 && ((String) ((Hashtable) contacts.elementAt(at - 1)).get("name")).toLowerCase().compareTo(name) > 0)
		{
			--at;
		}

		contacts.insertElementAt(contact, at);
	}

	private static Hashtable toHashtable(Contact c)
	{
		if(c.countValues(Contact.UID) == 0)
		{
			return null;
		}

		String name = ContactEditScreen.displayName(c).trim();
		int n = c.countValues(Contact.TEL);
		String[] numbers = new String[n];
		byte[] types = new byte[n];
		StringBuffer content = new StringBuffer(name);

		for(int i = 0; i < n; ++i)
		{
			numbers[i] = c.getString(Contact.TEL, i);
			types[i] = typeOf(c.getAttributes(Contact.TEL, i));
			content.append('\n').append(numbers[i]).append(' ').append(types[i]);
		}

		Md5Digest md5 = new Md5Digest();
		md5.update(AppUtils.encodeUtf8(content.toString(), false));

		Hashtable contact = new Hashtable();
		contact.put("id", c.getString(Contact.UID, 0));
		contact.put("name", name);
		contact.put("numbers", numbers);
		contact.put("types", types);
		contact.put("hash", AppUtils.toHexString(md5.digest(), false));
		return contact;
	}

	private static byte typeOf(int attributes)
	{
		if((attributes & Contact.ATTR_MOBILE) != 0)
		{
			return TYPE_MOBILE;
		}
		else if((attributes & Contact.ATTR_HOME) != 0)
		{
			return TYPE_HOME;
		}
		else if((attributes & Contact.ATTR_WORK) != 0)
		{
			return TYPE_WORK;
		}
		else if((attributes & Contact.ATTR_FAX) != 0)
		{
			return TYPE_FAX;
		}
		else if((attributes & Contact.ATTR_PAGER) != 0)
		{
			return TYPE_PAGER;
		}
		else if((attributes & Contact.ATTR_ASST) != 0)
		{
			return TYPE_ASSISTANT;
		}
		else if((attributes & Contact.ATTR_SMS) != 0)
		{
			return TYPE_SMS;
		}

		return TYPE_OTHER;
	}
}
