package unnamed;

/**
 * Told when the user picks a tab of a TabStrip.
 */
public interface TabSelectionListener {
	void selectTab(int index);
}
