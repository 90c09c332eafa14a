/*
 * Narrows the base list's items by dropping any found in the excluded vector and, unless
 * allowCurrent is set, the user's own JID.
 */
package unnamed;

import java.util.Vector;

public final class FilteredList extends MessageListView
{
	private Vector excluded;
	private final boolean allowCurrent;
	private String currentValue = "";

	public FilteredList(MenuCommand primary, Vector excluded, boolean allowCurrent, Screen screen)
	{
		super(primary, screen);
		this.excluded = excluded;
		this.allowCurrent = allowCurrent;
		ChatSessionManager manager = ChatSessionManager.getInstance();
		currentValue = manager.ownJid;
	}

	public final Vector loadItems()
	{
		Vector all;
		if ((all = super.loadItems()) == null)
		{
			return null;
		}
		else
		{
			Vector result = new Vector();
			for (int i = 0; i < all.size(); ++i)
			{
				Object value = all.elementAt(i);
				// excluded is consulted on every load, so it must be non-null; a null from the
				// base loader is passed through unfiltered.
				if (!excluded.contains(value)
					&& (allowCurrent || !value.equals(currentValue)))
				{
					result.addElement(value);
				}
			}

			return result;
		}
	}
}
