/*
 * Tab strip that recolors its owning panel's segment bar each time its own focus changes.
 */
package unnamed;

final class FocusAwareList extends TabStrip
{
  private final TabbedListPanel owner;

  FocusAwareList(TabbedListPanel owner, long style, String[] labels, int selectedIndex, boolean firstOption, boolean secondOption)
  {
    super(1L, labels, 0, false, true);
    this.owner = owner;
  }

  public final void setFocus(boolean focus)
  {
    super.setFocus(focus);

    // The palette follows hasFocus() as read after the superclass call, not the raw argument.
    TabbedListPanel.getSegmentBar(owner).setColors(hasFocus() ? TabbedListPanel.FOCUSED_COLORS : TabbedListPanel.NORMAL_COLORS);
  }
}
