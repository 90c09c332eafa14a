/*
 * Draws a link text over a background as wide as the given container: the gradient image with
 * white text when the label has focus, and a white fill with colored text otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class HighlightLabel extends LinkTextItem {
  private final Container frame;
  private final SupportModule owner;

  HighlightLabel(SupportModule arg, String text, Font font, int accentColor, int textColor, Container fRef) {
    super(text, font, 0, 3);
    this.owner = arg;
    this.frame = fRef;
  }

  public final void paint(Graphics graphics, int x, int y, int width, int height) {
    // Background and text color switch on focus.
    if (this.hasFocus()) {
      // Both branches cover the same area, from 5 pixels left of x and 20 above y down to 20 below
      // the bottom (height + 40), so a change of focus repaints the whole row.
      ImageAssets.activeGradientImage.draw(graphics, x - 5, y - 20, this.frame.getWidth(), height + 40);
      this.setColor(16777215);
    } else {
      graphics.setColor(16777215);
      graphics.fillRect(x - 5, y - 20, this.frame.getWidth(), height + 40);
      this.setColor(3646887);
    }

    super.paint(graphics, x, y, width, height);
  }
}
