package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Focus is copied to the linked item's highlight only while this label paints, so the linked item
 * lags until the next repaint.
 */
final class FocusSyncLabel extends LinkTextItem {
  // Item whose highlight follows this label's focus.
  private final LinkTextItem linkedItem;
  private final SupportModule owner;

  FocusSyncLabel(SupportModule argRef, String message, Font font, int x, int y, LinkTextItem c) {
    super(message, font, 3646887, 1);
    this.owner = argRef;
    this.linkedItem = c;
  }

  public final void paint(Graphics graphics, int x, int y, int width, int height) {
    // Forwards own focus state to the linked item's highlighted flag, then draws.
    if (this.hasFocus()) {
      this.linkedItem.setHighlighted(true);
    } else {
      this.linkedItem.setHighlighted(false);
    }

    super.paint(graphics, x, y, width, height);
  }
}
