package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Label colored 10264998 at construction and again before every paint, so focus on the box never
 * changes its color.
 */
final class AccentLabel extends LinkTextItem {
  // Associated box; its focus is queried but does not change the color.
  private final ItemBox focusable;
  private final SupportModule owner;

  AccentLabel(SupportModule arg, String message, Font font, int x, ItemBox c) {
    super(message, font, 10264998);
    this.owner = arg;
    this.focusable = c;
  }

  public final void paint(Graphics graphics, int x, int y, int width, int height) {
    // Always drawn in the accent color.
    this.setColor(this.focusable.hasFocus() ? 10264998 : 10264998);
    super.paint(graphics, x, y, width, height);
  }

}
