/*
 * Shows a selectable list of entries and, when one is chosen, searches the device address books
 * for contacts whose phone number matches that entry's number, opening an edit screen for each
 * match. handleCommand lets the base screen process every command first and handles only the
 * select command itself. lookupContact opens, queries and closes each contact list in turn.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public final class ContactMatchForm extends ChatSelectScreen
{
	private MenuCommand selectCommand2;
	private MenuCommand backCommand;

	private Screen store;

	public ContactMatchForm(Screen store)
	{
		super(LangResources.getString(612), new ContactList2(store));

		selectCommand2 = new MenuCommand(LangResources.getString(175), MenuCommand.PRIORITY_10, 0);
		backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 0);

		this.store = store;

		((ContactList2)this.source).setCommand(selectCommand2);
		setSelectCommand(backCommand, store);
	}

	public final boolean handleCommand(MenuCommand command, Widget w)
	{
		boolean handled = super.handleCommand(command, w);

		if (command == selectCommand2)
		{
			// With no selection (-1) the command is still consumed, but no lookup runs.
			int idx = super.listView.getSelectedIndex();
			if (idx == -1)
				return true;

			lookupContact(ContactList2.getEntry(idx));
			return true;
		}
		else
		{
			return handled;
		}
	}

	private void lookupContact(CachedRecord cached)
	{
		String num = cached.key;
		// Keeps at most the last four characters, then the loop strips leading zeros but always
		// leaves one character; for example "5550070" gives "0070", then "70", and "0000" ends as
		// "0".
		String lastStr = num.substring(Math.max(num.length() - 4, 0));

		while (lastStr.length() > 1)
		{
			if (lastStr.charAt(0) != '0')
				break;

			lastStr = lastStr.substring(1);
		}

		PIM pim = PIM.getInstance();

		String[] groups = pim.listPIMLists(1);
		// A null array of list names is treated as no lists, so the loop does not run.
		int numGroups = (groups != null) ? groups.length : 0;

		for (int i = 0; i < numGroups; ++i)
		{
			String groupId = groups[i];

			ContactList l = null;

			try
			{
				l = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, groupId);

				/**
				 * search by the last four digits,
				 * leading zeros dropped
				 */
				Contact c = l.createContact();
				c.addString(Contact.TEL, Contact.ATTR_NONE, lastStr);

				Enumeration en = l.items(c);
				while (en.hasMoreElements())
				{
					c = (Contact)en.nextElement();

					String s = c.getString(Contact.TEL, Contact.ATTR_NONE);

					// A contact counts as a match when AppUtils.stringsDiffer reports no
					// difference against either the trimmed suffix or the full number.
					if (!AppUtils.stringsDiffer(lastStr, s) ||
						!AppUtils.stringsDiffer(num, s))
					{
						AppUtils.logEntry(-1335279967243638214L, new Object[] { "" + num, "" + lastStr, "" + s, "" + ContactEditScreen.displayName(c) });

						ContactEditScreen edit = new ContactEditScreen(c, this, store);
						ChatSessionManager.getInstance().setScreen(edit);
					}
				}
			}
			catch (Throwable e)
			{
				// A failure in one list is logged, and the loop goes on to the next list.
				AppUtils.logEntry(2798928145251535733L, new Object[] { e });
			}
			finally
			{
				// Closing runs even after a failure, and errors from close are ignored so they
				// cannot escape the loop.
				if (l != null)
				{
					try
					{
						l.close();
					}
					catch (Throwable t)
					{
						// ignore
					}
				}
			}
		}
	}
}
