/*
 * Presents the country table as a list of rows of height 46. Each row shows the country name and
 * its +dial code, and the row matching the initially selected index gets a checkmark. Every row
 * reports the same MenuCommand, and load failures are logged and shown as zero rows or a null
 * item.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class CountryListModel implements ListModel {
	private int selectedIndex;
	private MenuCommand holder;

	public CountryListModel(int selectedIndex, MenuCommand holder) {
		this.selectedIndex = selectedIndex;
		this.holder = holder;
	}

	public final int getRowHeight() {
		return 46;
	}

	public final int getRowCount() {
		try {
			return CountryTable.count();
		} catch (IOException ex) {
			AppUtils.logEntry(-7892083682207554357L, new Object[] { ex });
			return 0;
		}
	}

	public final ItemRenderer getItem(int index) {
		try {
			Country country = CountryTable.getCountry(index);
			return new CheckmarkListItem(country.name,
					"+" + country.dialCode, index == selectedIndex,
					TextUtils2.plainFont);
		} catch (IOException e) {
			AppUtils.logEntry(-7892083682207554357L, new Object[] { e });
			return null;
		}
	}

	/**
	 * Stops at the table size, so a window that runs past the end returns fewer items.
	 */
	public final Vector getItems(int start, int count) {
		Vector items = new Vector();
		for (int i = start; i < start + count && i < getRowCount(); i++) {
			items.addElement(getItem(i));
		}
		return items;
	}

	public final boolean hasMore() {
		return false;
	}

	public final MenuCommand getRowCommand(int index) {
		return holder;
	}

	public final Vector getRowItems(int index) {
		return null;
	}
}
