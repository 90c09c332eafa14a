package unnamed;

/**
 * Gives a tab strip the widget that each of its tabs shows.
 */
public interface TabStateListener {

    /** The widget the tab shows, such as its icon. */
    Widget getTabContent(int index);

    /** Shows the tab's widget as the selected one or not. */
    void setTabContent(int index, boolean selected, Widget content);
}
