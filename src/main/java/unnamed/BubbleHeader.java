/*
 * A two-line header for a bubble group: a bold title and an ellipsised subtitle prefixed with "~".
 * When a TitleSource is set, refreshTitle pulls both texts once and re-lays them out at the width
 * last used, returning true so the owning group re-lays itself. resetApplied clears that once-only
 * flag so the next refresh reads the source again.
 */
package unnamed;

final class BubbleHeader extends Container {
  private LinkTextItem titleLabel;
  private LinkTextItem subtitleLabel;
  private TitleSource source;
  private boolean titleApplied;
  private int titleWidth;
  private static String subtitlePrefix;

  public BubbleHeader(String title, String subtitle) {
    super(676L, false);
    this.titleLabel = null;
    this.subtitleLabel = null;
    this.source = null;
    this.titleApplied = false;
    this.titleWidth = 0;
    titleLabel = new LinkTextItem(title, BubbleGroup.titleFont, 0x686868);
    titleLabel.setAnchor(20);
    titleLabel.setUnlimitedLines(1);
    String subText = subtitle == null ? "" : (subtitlePrefix + subtitle);
    subtitleLabel = new LinkTextItem(subText, BubbleGroup.smallFont, 0x9E9E9E, 512);
    subtitleLabel.setAnchor(24);
    subtitleLabel.setMargins(0, 0, 0, 5);
    subtitleLabel.setEllipsis(true);
    subtitleLabel.setUnlimitedLines(1);
    // The subtitle is appended before the title, and each keeps its own anchor.
    appendChild(subtitleLabel);
    appendChild(titleLabel);
  }

  public final boolean refreshTitle() {
    if (source != null && !titleApplied) {
      titleApplied = true;
      setTitles(source.getTitle(), source.getSubtitle());
      int w = titleWidth;
      int h = getHeight();
      // The header reuses the width from the last layoutContent and keeps its current height.
      layoutContent(w, h);
      return true;
    }
    return false;
  }

  public final void layoutContent(int width, int height) {
    int effW = width;
    ScrollPane s = getManager();
    BubbleGroup group;
    MessageItem firstMsg;
    if (s instanceof BubbleGroup) {
      group = (BubbleGroup) s;
      firstMsg = group.getFirstBubble();
      if (firstMsg != null) {
        // Inside a BubbleGroup, the width is clamped by the first bubble so the header matches it.
        effW = firstMsg.clampWidth(effW);
      }
    }
    super.layoutContent(effW, height);
    titleWidth = effW;
  }

  protected final void layoutItem(Widget child, int x, int y, int width, int height, boolean flag) {
    boolean adjusted = flag;
    int outerWidth = width;
    if (child == subtitleLabel && flag) {
      adjusted = false;
      // The subtitle gives up a third of the width, but at most 50: 120 becomes 80, while 300
      // becomes 250.
      outerWidth = outerWidth - Math.min(50, outerWidth / 3);
    }
    super.layoutItem(child, x, y, outerWidth, height, adjusted);
  }

  private void setTitles(String title, String subtitle) {
    titleLabel.setText(title);
    String sub = subtitle == null ? "" : (subtitlePrefix + subtitle);
    subtitleLabel.setText(sub);
  }

  public final void setColor(int color) {
    titleLabel.setColor(color);
  }

  /**
   * Clearing the flag makes the next refreshTitle reload the texts from the source.
   */
  static boolean resetApplied(BubbleHeader h, boolean on) {
    h.titleApplied = false;
    return false;
  }

  static TitleSource setSource(BubbleHeader h, TitleSource src) {
    h.source = src;
    return src;
  }

  static {
    subtitlePrefix = "~";
  }
}
