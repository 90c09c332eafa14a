/*
 * Shows the base list's addresses, minus the user's own JID, as checkbox rows and tracks which are
 * selected, up to an optional limit. selectedItems holds chosen addresses and may include ones not
 * currently listed. selectionStates holds one Boolean per loaded row, in the order loadItems
 * returns them. loadItems must run before row queries, since isSelected checks indices against
 * selectionStates.
 */
package unnamed;

import java.util.Vector;

public final class MultiSelectList extends MessageListView
{
	private final Vector selectedItems = new Vector();
	private final boolean allowEmpty;
	private final Vector selectionStates = new Vector();
	private final int maxSelections;
	private final MenuCommand selectedItem;

	public MultiSelectList(MenuCommand powerCommand, MenuCommand selectOption, MenuCommand backAction, Vector preselected, boolean allowEmpty, Screen parent, int max)
	{
		super(powerCommand, backAction, parent);
		this.allowEmpty = allowEmpty;
		this.selectedItem = selectOption;
		this.theme = parent;
		// Null and empty preselected addresses are dropped.
		int count = preselected.size();
		selectedItems.ensureCapacity(count);
		for (int i = 0; i < count; ++i)
		{
			String address;
			if ((address = (String)preselected.elementAt(i)) != null
				&& address.length() != 0)
			{
				selectedItems.addElement(address);
			}
		}
		// A max of zero or less means no limit.
		this.maxSelections = max;
	}

	private boolean isSelected(int index)
	{
		// An index outside the loaded rows fails the assertion and counts as unselected.
		if (!Checks.assertCondition(8668222671823010020L, new Object[0], AppUtils.isValidIndex(selectionStates, index)))
		{
			return false;
		}
		else
		{
			return Boolean.TRUE.equals(selectionStates.elementAt(index));
		}
	}

	public final boolean toggle(int index)
	{
		return setSelected(index, !isSelected(index));
	}

	private boolean setSelected(int index, boolean wanted)
	{
		// Asking for the state a row already has returns it unchanged; the result is always the
		// row's resulting state, so false also reports a select refused at the limit.
		if (isSelected(index) == wanted)
		{
			return wanted;
		}
		else if (!AppUtils.isValidIndex(selectionStates, index))
		{
			return false;
		}
		else
		{
			if (wanted)
			{
				if (isLimitReached())
				{
					return false;
				}
				selectionStates.setElementAt(Boolean.TRUE, index);
				selectedItems.addElement(getJid(index));
			}
			else
			{
				selectionStates.setElementAt(Boolean.FALSE, index);
				selectedItems.removeElement(getJid(index));
			}

			// Set only after a real change in selection.
			dirty = true;
			return wanted;
		}
	}

	private boolean isLimitReached()
	{
		// Preselected addresses that are not listed still count toward the limit.
		if (maxSelections > 0 && selectedItems.size() >= maxSelections)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final Vector loadItems()
	{
		Vector displayed;
		if ((displayed = super.loadItems()) == null)
		{
			return null;
		}
		else
		{
			int total = displayed.size();
			String user = ChatSessionManager.getInstance().ownJid;
			Vector availableAddresses = new Vector(total);
			selectionStates.removeAllElements();
			selectionStates.ensureCapacity(total);

			for (int i = 0; i < total; ++i)
			{
				String addr;
				if (!(addr = (String)displayed.elementAt(i)).equals(user))
				{
					Boolean initiallySelected = selectedItems.contains(addr)
						? Boolean.TRUE
						: Boolean.FALSE;
					availableAddresses.addElement(addr);
					selectionStates.addElement(initiallySelected);
				}
			}

			return availableAddresses;
		}
	}

	public final MenuCommand getRowCommand(int position)
	{
		if (!isSelected(position))
		{
			// Unselected rows lose their command once the limit is reached, unless gestures are
			// available.
			return Widget.hasGestures || !isLimitReached()
				? super.getRowCommand(position)
				: null;
		}
		else
		{
			return this.selectedItem;
		}
	}

	public final ItemRenderer getItem(int index)
	{
		ItemRenderer basic;
		if (!((basic = super.getItem(index)) instanceof TextItem))
		{
			return basic;
		}
		else
		{
			TextItem twoLine = (TextItem)basic;
			// TextItem rows are wrapped in a checkbox showing the stored state; other renderers
			// pass through.
			return new CheckBoxItem(twoLine, isSelected(index), twoLine.selected);
		}
	}
}
