/*
 * Builds a list screen that stacks a title bar, an optional small subtitle label, a list view and
 * an optional small footer label in one container, and serves as that list view's row model. Rows
 * live in a Vector, and every add, insert or clear sets a dirty flag that hasMore reports once and
 * then clears. getItems copies a range of rows and stops early at the first missing one. Every row
 * shares the single command set through setSelectionListener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class ItemListScreen extends Screen implements ListModel {

	private static final Font defaultFont = TextUtils2.plainFont;
	private static final Font smallFont = TextUtils2.smallPlainFont;

	private Vector items;
	protected MenuCommand selectionListener;
	protected ImageSprite changeListener;
	private boolean dirty;
	private LinkTextItem subtitleLabel;
	private LinkTextItem footerLabel;
	private TitleBar titleLabel;
	private ContactListView list;
	protected Font font;
	private boolean alternating;

	public ItemListScreen(String title) {
		this(title, null, null, false);
	}

	public ItemListScreen(String title, String subtitle) {
		this(title, subtitle, null, false);
	}

	public ItemListScreen(String title, String subtitle, String footer) {
		this(title, subtitle, footer, false);
	}
	
	public ItemListScreen(String title, String subtitle, boolean alternating) {
		this(title, subtitle, null, alternating);
	}

	private ItemListScreen(String title, String subtitle, String footer, boolean alternating) {
		// The same value is the background given to non-striped rows in insertItems.
		super(16119543);

		this.items = new Vector();
		this.selectionListener = null;
		this.changeListener = null;
		this.dirty = false;
		this.subtitleLabel = null;
		this.footerLabel = null;
		this.font = defaultFont;

		this.alternating = alternating;

		Container main = new Container(8L, true);
		this.addComponent(main);

		this.titleLabel = new TitleBar(title);
		main.add(this.titleLabel);

		if (subtitle != null) {
			this.subtitleLabel = new LinkTextItem(subtitle);
			if (DeviceInfo2.isRtlLanguage()) {
				this.subtitleLabel.setAnchor(8);
			}
			this.subtitleLabel.setColor(9541017);
			this.subtitleLabel.setFont(smallFont);
			this.subtitleLabel.setMargins(6, 6, 12, 6);
			main.add(this.subtitleLabel);
		}

		this.list = new ContactListView(this);
		main.add(this.list);

		if (footer != null) {
			this.footerLabel = new LinkTextItem(footer);
			if (DeviceInfo2.isRtlLanguage()) {
				this.footerLabel.setAnchor(8);
			}
			this.footerLabel.setColor(9541017);
			this.footerLabel.setFont(smallFont);
			this.footerLabel.setMargins(12, 6, 0, 6);
			main.add(this.footerLabel);
		}

		// Without gesture support, the list takes focus from the start.
		if (!Widget.hasGestures) {
			this.setFocus2(this.list);
		}
	}

	public final void setSelectionListener(MenuCommand listener) {
		this.selectionListener = listener;
	}

	public final void addItem(String title, ImageSprite image) {
		this.insertItem(this.items.size(), title, image);
		this.dirty = true;
	}

	public final void addItems(Vector titles, boolean disabled) {
		this.insertItems(this.items.size(), titles, disabled);
		this.dirty = true;
	}

	// Text after the first newline becomes the row's second line.
	private void insertItem(int index, String title, ImageSprite image) {
		String subtitle = null;

		// Character 10 is the newline, so "Bob\nAway" gives title "Bob" and subtitle "Away".
		int p = title.indexOf(10);
		if (p >= 0) {
			subtitle = title.substring(p + 1);
			title = title.substring(0, p);
		}

		// Grows the Vector so the index is valid, and fills any gap with nulls: size 3 and index 5
		// gives size 6 with slots 3 and 4 null. An index below the size replaces that row rather
		// than shifting the others.
		this.items.setSize(Math.max(this.items.size(), index + 1));
		this.items.setElementAt(new ListRowItem(this, title, subtitle, image),
				index);

		this.dirty = true;
	}

	private void insertItems(int index, Vector titles, boolean disabled) {
		this.items.setSize(Math.max(this.items.size(), index + 1));

		// When striping is on, even rows get the other color: rows 0 and 2 are striped, and rows 1
		// and 3 are not.
		int color = ((this.alternating) && (index % 2 == 0)) ? 13882323
				: 16119543;

		this.items.setElementAt(
				new ListRowItem(this, titles, disabled, color),
				index);

		this.dirty = true;
	}

	public final void deleteAll() {
		this.items.removeAllElements();
		this.dirty = true;
	}

	public final int getSelectedIndex() {
		return this.list.getSelectedIndex();
	}

	public final int getRowHeight() {
		// Striped screens use taller rows.
		return this.alternating ? 56 : 46;
	}

	public final int getRowCount() {
		return this.items.size();
	}

	public final Vector getItems(int startIndex, int count) {
		// A negative count makes the Vector constructor throw. With 4 rows, start 2 and count 3
		// returns rows 2 and 3, and the loop ends at index 4.
		int endIndex = startIndex + count;
		Vector result = new Vector(count);

		for (int row = startIndex; row < endIndex; row++) {
			ItemRenderer item = this.getItem(row);

			if (item == null)
				break;

			result.addElement(item);
		}

		return result;
	}

	public ItemRenderer getItem(int index) {
		// An out-of-range index is logged and gives null, which ends the loop in getItems.
		if (!AppUtils.isValidIndex(this.items, index)) {
			AppUtils.logEntry(4495807148571957977L, new Object[0]);
			return null;
		}

		return (ItemRenderer) this.items.elementAt(index);
	}

	public final MenuCommand getRowCommand(int index) {
		// The row index is ignored.
		return this.selectionListener;
	}

	public final Vector getRowItems(int row) {
		return null;
	}

	public final boolean hasMore() {
		// Returns true only on the first call after a change, so repeated polling sees each change
		// once.
		if (this.dirty) {
			this.dirty = false;
			return true;
		}
		return false;
	}

	public final void setFont(Font font) {
		this.font = font;
	}

	static Font getSmallFont() {
		return smallFont;
	}
}
