/*
 * Holder for an item's title, label, URL, author, date, summary, count, code, enabled flag and
 * item vector, each set only through setters. Of these only the label is read back, through
 * toString, so the object shows as its label, or as null if none was set.
 */
package unnamed;

import java.util.Vector;

public final class ItemInfo {
	private String title;
	private String label;
	private String url;
	private String author;
	private String date;
	private String summary;
	private int count;
	private String code;
	private boolean enabled;
	private Vector items;

	public ItemInfo() {
	}

	public final void setTitle(String s) {
		title = s;
	}

	public final void setLabel(String s) {
		label = s;
	}

	public final void setUrl(String s) {
		url = s;
	}

	public final void setAuthor(String s) {
		author = s;
	}

	public final void setDate(String s) {
		date = s;
	}

	public final void setSummary(String s) {
		summary = s;
	}

	public final void setCount(int i) {
		count = i;
	}

	public final void setCode(String s) {
		code = s;
	}

	public final void setEnabled(boolean b) {
		enabled = b;
	}

	public final void setItems(Vector v) {
		items = v;
	}

	public final String toString() {
		return label;
	}
}
