package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Label drawn in 5264208 whether or not the box has focus; the color is reapplied before each
 * paint.
 */
final class DimLabel extends LinkTextItem {
  // Associated box; its focus is queried but does not change the color.
  private final ItemBox focusable;
  private final SupportModule owner;

  DimLabel(SupportModule argRef, String message, Font font, int x, ItemBox c) {
    super(message, font, 5264208);
    this.owner = argRef;
    this.focusable = c;
  }

  public final void paint(Graphics arg1, int arg2, int arg3, int arg4, int arg5) {
    // Always drawn in the same color.
    this.setColor(this.focusable.hasFocus() ? 5264208 : 5264208);
    super.paint(arg1, arg2, arg3, arg4, arg5);
  }

}
