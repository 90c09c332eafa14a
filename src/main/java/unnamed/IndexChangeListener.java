package unnamed;

/**
 * Told when the page shown by a PagedPanel (or a TabbedListPanel) changes.
 */
public interface IndexChangeListener {
	void onSelectedIndexChanged(int index);
}
