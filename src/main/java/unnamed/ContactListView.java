package unnamed;

import com.lanvedor.client.test.ContactListMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A scrolling list of rows drawn by the renderers of a ListModel. The up and down keys move the selection; the selected row's command
 * (getRowCommand) is the default command, run by the fire key or a tap.
 *
 * With a search field attached, the rows are filtered by its text: a ContactFilterTask checks
 * the rows in the background and keeps the indexes of those that match in currentItems, of
 * which the first currentVisibleCount are checked.
 */
public class ContactListView extends ScrollPane implements SelectionListener {
	ListModel dataSource;
	TextInputField2 searchField = null;

	// filtering, guarded by the lock
	Vector currentItems = null;
	String currentFilter = null;
	int currentVisibleCount = 0;
	int currentFetchOffset = 0;
	private final Object lock = new Object();
	private ContactFilterTask fetchTask = null;
	private boolean fetching = false;

	private int selectedRow = 0;
	private MenuCommand rowCommand = null;
	private Vector rowItems = null;

	public ContactListView(ListModel model) {
		super(1L | 2L | 16L);
		disableScaling(0); // a list keeps its rows where they are when its box shrinks (under an open menu)
		this.dataSource = model;
	}

	/** A list that is its own model. */
	protected ContactListView() {
		super(1L | 2L | 16L);
		disableScaling(0);
		this.dataSource = (ListModel) this;
	}

	/* Rows */

	private int rowHeight() {
		return Math.max(dataSource.getRowHeight(), 1);
	}

	/** Number of rows shown: all of the model's, or the checked matches of the filter. */
	private int rowCount() {
		synchronized (lock) {
			if (currentFilter != null && currentItems != null) {
				return Math.min(currentVisibleCount, currentItems.size());
			}
		}
		return dataSource.getRowCount();
	}

	/** Model index of the row at the given position, or -1. */
	private int modelIndex(int row) {
		synchronized (lock) {
			if (currentFilter != null && currentItems != null) {
				if (row < 0 || row >= Math.min(currentVisibleCount, currentItems.size())) {
					return -1;
				}
				return ((Integer) currentItems.elementAt(row)).intValue();
			}
		}
		return row >= 0 && row < dataSource.getRowCount() ? row : -1;
	}

	/** Model index of the selected row, or -1. */
	public final int getSelectedIndex() {
		return modelIndex(selectedRow);
	}

	/** Selects the row of the given model index. */
	public final void setSelectedIndex(int index) {
		int count = rowCount();
		for (int row = 0; row < count; row++) {
			if (modelIndex(row) == index) {
				selectRow(row);
				return;
			}
		}
	}

	private void selectRow(int row) {
		selectedRow = Math.max(0, Math.min(row, rowCount() - 1));
		updateRowCommand();
		int rowH = rowHeight();
		int top = selectedRow * rowH;
		if (top < getScrollY()) {
			setScrollY(top);
		} else if (top + rowH > getScrollY() + getHeight()) {
			setScrollY(Math.max(0, top + rowH - getHeight()));
		}
		ScrollPane parent = getManager();
		if (parent != null) {
			// a list taller than its box is scrolled by the box
			parent.scrollToChildRange(this, top - getScrollY(), rowH);
		}
		repaint();
	}

	/** Makes the command of the selected row the default command of the list, its other commands (getRowItems) the list's. */
	private void updateRowCommand() {
		int index = getSelectedIndex();
		MenuCommand command = index >= 0 ? dataSource.getRowCommand(index) : null;
		Vector items = index >= 0 ? dataSource.getRowItems(index) : null;
		if (command == rowCommand && (items == null ? rowItems == null : items.equals(rowItems))) {
			return; // the same row's commands: an open menu keeps its entries
		}
		for (int i = 0; rowItems != null && i < rowItems.size(); i++) {
			removeCommand((MenuCommand) rowItems.elementAt(i));
		}
		rowItems = items;
		for (int i = 0; rowItems != null && i < rowItems.size(); i++) {
			addCommand((MenuCommand) rowItems.elementAt(i));
		}
		if (command == rowCommand) {
			return;
		}
		if (rowCommand != null) {
			removeCommand(rowCommand);
		}
		rowCommand = command;
		if (command != null) {
			setDefaultCommand(command);
		}
	}

	/** Reads the model again. */
	public final void reload() {
		if (currentFilter != null) {
			startFilter(currentFilter, false);
		}
		selectRow(selectedRow);
		revalidate();
	}

	/** True when the height of the list would change with the rows it has now. */
	public final boolean needsRelayout() {
		return !hasEventFlag(8L) && getHeight() != rowCount() * rowHeight();
	}

	/* Layout and painting */

	public void layoutContent2(int maxWidth, int maxHeight) {
		if (dataSource.hasMore() && currentFilter != null) {
			startFilter(currentFilter, false);
		}
		int contentHeight = rowCount() * rowHeight();
		setSize(maxWidth, hasEventFlag(8L) ? maxHeight : Math.min(contentHeight, maxHeight));
		setVirtualSize(maxWidth, Math.max(contentHeight, getHeight()));
		setScrollY(Math.max(0, Math.min(getScrollY(), getVirtualHeight() - getHeight())));
		if (selectedRow >= rowCount()) {
			selectedRow = Math.max(rowCount() - 1, 0);
		}
		updateRowCommand();
	}

	public void paint(Graphics g, int x, int y, int width, int height) {
		Bounds clip = GraphicsClipUtil.clipToRect(g, x, y, width, height);
		int rowH = rowHeight();
		int count = rowCount();
		// only the rows inside the clip, which may be a part of a list taller than its box
		int top = g.getClipY() - y + getScrollY();
		int first = Math.max(top / rowH, 0);
		int last = Math.min((top + g.getClipHeight()) / rowH + 1, count);
		int rowWidth = getWidth();
		super.paint(g, x, y, width, height);
		for (int row = first; row < last; row++) {
			int index = modelIndex(row);
			ItemRenderer renderer = index >= 0 ? dataSource.getItem(index) : null;
			if (renderer == null && index >= 0 && dataSource instanceof LazyListModel) {
				// a lazy model reads its rows when they are first shown
				dataSource.getItems(index, last - row);
				renderer = dataSource.getItem(index);
			}
			if (renderer == null) {
				continue;
			}
			int rowY = y + row * rowH - getScrollY();
			boolean selected = row == selectedRow && hasFocus();
			if (selected && renderer instanceof SelectableRenderer) {
				((SelectableRenderer) renderer).paintSelected(g, x, rowY, rowWidth, rowH, true); // the background
			}
			renderer.paint(g, x, rowY, rowWidth, rowH, selected);
		}
		GraphicsClipUtil.setClip(g, clip);
	}

	/* Keys and touch */

	public boolean handleKey(int key) {
		int count = rowCount();
		if (key == 6 && selectedRow < count - 1) {
			selectRow(selectedRow + 1);
			return true;
		}
		if (key == 1 && selectedRow > 0) {
			selectRow(selectedRow - 1);
			return true;
		}
		return false;
	}

	public boolean requestFocus(int code) {
		boolean taken = super.requestFocus(code);
		if (taken && rowCount() > 0) {
			selectRow(code == 1 ? rowCount() - 1 : code == 6 ? 0 : selectedRow);
		}
		return taken;
	}

	public Object handleEvent(int x, int y, int type, EventMask flags) {
		int row = (y + getScrollY()) / rowHeight();
		int index = modelIndex(row);
		if (index >= 0 && (type == 1 || type == 2)) {
			ItemRenderer renderer = dataSource.getItem(index);
			if (renderer instanceof HitTestRenderer) {
				Object hit = ((HitTestRenderer) renderer).hitTest(x, y - (row * rowHeight() - getScrollY()), type, flags);
				if (hit != null) {
					return hit;
				}
			}
			selectRow(row);
		}
		return super.handleEvent(x, y, type, flags);
	}

	/* Filtering */

	/** Filters the rows by the text of the given field as it is typed. */
	public final void attachField(TextInputField2 field) {
		if (searchField != null) {
			searchField.removeListener(this);
		}
		searchField = field;
		if (field != null) {
			field.addListener(this);
		}
	}

	public void onSelect(TextInputField2 field, int events) {
		if ((events & 1) == 0 || field != searchField) {
			return;
		}
		String text = field.editor.getContent();
		if (text.length() == 0) {
			resetFilter();
		} else {
			String previous = currentFilter;
			startFilter(text, previous != null && text.startsWith(previous));
		}
	}

	/** Shows all rows again. */
	public final void resetFilter() {
		synchronized (lock) {
			currentFilter = null;
			currentItems = null;
			currentVisibleCount = 0;
			currentFetchOffset = 0;
			fetchTask = null;
		}
		selectRow(0);
		revalidate();
	}

	/**
	 * Starts checking the rows against a filter.
	 *
	 * @param narrower true when the filter only adds to the previous one, so that the rows that
	 *                 matched it are the only ones to check again
	 */
	private void startFilter(String filter, boolean narrower) {
		boolean start;
		synchronized (lock) {
			if (!narrower || currentItems == null) {
				currentItems = new Vector();
				currentFetchOffset = 0;
			}
			currentFilter = filter;
			currentVisibleCount = 0;
			start = fetchTask == null;
			if (start) {
				fetchTask = new ContactFilterTask(this, (byte) 0);
			}
		}
		selectedRow = 0;
		if (start) {
			ContactListMidlet.getInstance()._display.callSerially(new ThreadStarter(this));
		}
		revalidate();
	}

	static Object getLock(ContactListView view) {
		return view.lock;
	}

	/** True when the filter task is to stop: the filter is gone, or every row has been checked. */
	static boolean isCancelled(ContactListView view) {
		return view.currentFilter == null || view.currentItems == null
				|| (view.currentVisibleCount >= view.currentItems.size()
						&& view.currentFetchOffset >= getTotalCount(view));
	}

	static ContactFilterTask setFetchTask(ContactListView view, ContactFilterTask task) {
		view.fetchTask = task;
		return task;
	}

	static ContactFilterTask getPendingTask(ContactListView view) {
		return view.fetchTask;
	}

	static Thread getThread(ContactListView view) {
		return view.fetchTask;
	}

	static int getTotalCount(ContactListView view) {
		return view.dataSource.getRowCount();
	}

	static ItemRenderer getRenderer(ContactListView view, int index) {
		return index < view.dataSource.getRowCount() ? view.dataSource.getItem(index) : null;
	}

	static void beginFetch(ContactListView view) {
		view.fetching = true;
	}

	static void endFetch(ContactListView view) {
		view.fetching = false;
	}

	static boolean isBusy(ContactListView view) {
		return view.fetching;
	}
}
