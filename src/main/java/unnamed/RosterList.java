/*
 * Backs a StringListScreen with its items vector, optionally turning the first row into a
 * placeholder that shows the screen title and carries the add command; every other row carries the
 * delete command.
 */
package unnamed;

import java.util.Vector;

final class RosterList extends MessageListView
{
	private final StringListScreen parent;

	public RosterList(StringListScreen parent)
	{
		super(null, parent);
		this.parent = parent;
	}

	protected final Vector loadItems()
	{
		return parent.items;
	}

	public final MenuCommand getRowCommand(int position)
	{
		if (position == 0 && parent.hasPlaceholder)
		{
			return parent.addCommand;
		}
		else
		{
			return parent.deleteCommand;
		}
	}

	public final TextItem buildInfo(String key)
	{
		ChatSessionManager manager;
		CacheEntry3 record = (manager = ChatSessionManager.getInstance()).lookupContact(key);
		String contactName = null;
		String secondLine = null;
		String statusLabel = null;
		// ascending is true only when secondary is set and the key is among recent chats.
		boolean ascending = secondary != null && manager.getRecentChats().contains(key);
		// The user's own entry uses string 75 and the last stored message; a known contact uses
		// its name, status and state label; otherwise the name comes from getDisplayName and the
		// second line is empty.
		if (manager.ownJid.equals(key))
		{
			contactName = LangResources.getString(75);
			secondLine = LicenseStore.getLastMessage();
		}
		else if (record != null)
		{
			secondLine = record.status;
			statusLabel = LangResources.getString(SyncSession.stateLabelId(record.state));
			contactName = record.name;
		}

		if (secondLine == null)
		{
			secondLine = "";
		}

		if (contactName == null)
		{
			contactName = manager.getDisplayName(key);
		}

		IconLabelItem result = new IconLabelItem(
			contactName, secondLine, statusLabel, ascending, key, theme);
		result.setIcon(ImageAssets.contactInfoIconMask);
		return result;
	}

	public final ItemRenderer getItem(int index)
	{
		return (index <= 0 && parent.hasPlaceholder)
			? new FormItemWrapper(this)
			: super.getItem(index);
	}

	static StringListScreen getParent(RosterList list)
	{
		return list.parent;
	}
}
