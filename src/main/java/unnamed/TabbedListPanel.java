/*
 * Stacks a tab strip, a colored separator and a paged content area, keeping the tab strip and the
 * pages in step. Index changes reported by the paged panel reach onSelectedIndexChanged, which
 * moves the tab strip. selectTab sets the page directly. Both forward the index to the optional
 * external listener.
 */
package unnamed;

public final class TabbedListPanel extends Container
  implements IndexChangeListener, TabSelectionListener
{
  public static final int[] NORMAL_COLORS = { 15790320, 14869219, 16382458 };

  /**
   * Differs from NORMAL_COLORS only in its first entry, taken from the tab strip's focus color for
   * the current screen width.
   */
  public static final int[] FOCUSED_COLORS = { TabStrip.focusColor(Screen.isWideScreen()), 14869219, 16382458 };

  private static int[] SEGMENT_WEIGHTS = { 7, 1, 1 };
  private final TabStrip mainList;
  private final PagedPanel menu;
  private final Separator segmentBar;
  private IndexChangeListener listener = null;

  public TabbedListPanel(ImageSprite[] iconImages)
  {
    super(0L, true);
    segmentBar = new Separator(SEGMENT_WEIGHTS, NORMAL_COLORS);

    // The list receives this panel so it can recolor segmentBar on focus changes. The panel starts
    // with the tab strip focused.
    mainList = new FocusAwareList(this, 1L, new String[iconImages.length], 0, false, true);
    mainList.setIcons(iconImages);
    mainList.setTabListener(this);
    mainList.setSelectedIndex(0);
    mainList.setCyclic(false);
    add(mainList);
    add(segmentBar);

    menu = new PagedPanel();
    menu.setListener(this);
    add(menu);

    setFocusedChild(mainList);
  }

  public final void setListener(IndexChangeListener listener)
  {
    this.listener = listener;
  }

  public final TabStrip getMainList() {
    return mainList;
  }

  public final PagedPanel getMenu() {
    return menu;
  }

  public final void addItem(Widget item) {
    menu.addPage(item);
  }

  public final Widget getSelectedItem() {
    return menu.getCurrentPage();
  }

  public final int getSelectedIndex() {
    return menu.getCurrentIndex();
  }

  public final void selectTab(int index) {
    menu.setCurrentIndex(index);
    if (listener != null)
      listener.onSelectedIndexChanged(index);
  }

  public final void onSelectedIndexChanged(int index)
  {
    mainList.moveToIndex(index);
    if (listener != null)
      listener.onSelectedIndexChanged(index);
  }

  /**
   * Static accessor that FocusAwareList uses to reach the separator.
   */
  static Separator getSegmentBar(TabbedListPanel panel)
  {
    return panel.segmentBar;
  }
}
