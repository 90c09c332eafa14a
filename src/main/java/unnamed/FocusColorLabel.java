package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Constructed with 5264208, but paint always sets 10264998 first, so drawing uses 10264998.
 */
final class FocusColorLabel extends LinkTextItem {
  // Associated item; its focus is queried but does not change the color.
  private final SelectableItem focusable;
  private final SupportModule owner;

  FocusColorLabel(SupportModule arg, String lbl, Font font, int x, SelectableItem item) {
    super(lbl, font, 5264208);
    this.owner = arg;
    this.focusable = item;
  }

  public final void paint(Graphics arg, int x, int y, int width, int height) {
    // Always drawn in the same color.
    this.setColor(this.focusable.hasFocus() ? 10264998 : 10264998);
    super.paint(arg, x, y, width, height);
  }

}
