package unnamed;

/**
 * The list of the main screen. It shows the list model of the current tab;
 * while the search field holds text it filters, for a tab that has one, the
 * search model instead (the Chats tab searches the contacts). The listener is
 * told when the selected row changes.
 */
final class ContactListPanel extends ContactListView {
	private final UpdateListener2 listener;
	private ListModel list;
	private ListModel search;
	private boolean forwardKeys;
	private int savedIndex = -1;
	private boolean restorePending;

	/**
	 * @param source rows beyond the models; the main screen has none (null)
	 */
	ContactListPanel(MainScreen owner, ListModel list, ListModel search, ContactListSource source,
			UpdateListener2 listener) {
		super(list);
		setScreen(owner);
		this.listener = listener;
		this.list = list;
		this.search = search;
	}

	/**
	 * Filters the rows by the text of the field.
	 *
	 * @param forwardKeys true to pass the keys typed while the list has the
	 *                    focus on to the field
	 */
	public final void attachInput(TextInputField2 field, boolean forwardKeys) {
		this.forwardKeys = forwardKeys;
		attachField(field);
	}

	/** The model that the selected index refers to. */
	public final ListModel getCurrentModel() {
		return this.dataSource;
	}

	public final void setModels(ListModel list, ListModel search) {
		this.list = list;
		this.search = search;
		chooseModel();
		reload();
	}

	/** With false, leaves the search: clears the field and shows the whole list. */
	public final void setLoading(boolean searching) {
		if (searching) {
			return;
		}
		if (this.searchField != null) {
			this.searchField.clear();
		}
		this.dataSource = this.list;
		resetFilter();
	}

	/** Remembers the selected row, to select it again once the rows are read again. */
	public final void saveScrollState() {
		this.savedIndex = getSelectedIndex();
	}

	/** Drops the rows shown; they are read from the model at the next layout. */
	public final void clearItems() {
		this.restorePending = true;
		reload();
	}

	/** Index of the first row shown. */
	public final int getScrollPosition() {
		return getScrollY() / Math.max(this.dataSource.getRowHeight(), 1);
	}

	private void chooseModel() {
		boolean searching = this.search != null && this.searchField != null
				&& this.searchField.editor.getContent().length() > 0;
		this.dataSource = searching ? this.search : this.list;
	}

	public void layoutContent2(int maxWidth, int maxHeight) {
		super.layoutContent2(maxWidth, maxHeight);
		if (this.restorePending) {
			this.restorePending = false;
			if (this.savedIndex >= 0) {
				setSelectedIndex(this.savedIndex);
			}
		}
	}

	public void onSelect(TextInputField2 field, int events) {
		if ((events & 1) != 0 && field == this.searchField) {
			ListModel before = this.dataSource;
			chooseModel();
			if (before != this.dataSource) {
				resetFilter();
			}
		}
		super.onSelect(field, events);
	}

	public boolean handleInput(int ch, int type, EventFlags flags) {
		if (this.forwardKeys && this.searchField != null && this.searchField.handleInput(ch, type, flags)) {
			return true;
		}
		return super.handleInput(ch, type, flags);
	}

	public boolean handleKey(int key) {
		int before = getSelectedIndex();
		boolean handled = super.handleKey(key);
		if (getSelectedIndex() != before) {
			this.listener.onChanged();
		}
		return handled;
	}

	public Object handleEvent(int x, int y, int type, EventMask flags) {
		int before = getSelectedIndex();
		Object target = super.handleEvent(x, y, type, flags);
		if (getSelectedIndex() != before) {
			this.listener.onChanged();
		}
		return target;
	}
}
