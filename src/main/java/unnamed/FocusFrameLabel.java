/*
 * Draws a link text over a background as wide as the given container. It uses the gradient image
 * with white text when the label has focus or is highlighted, and a white fill with accent text
 * otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FocusFrameLabel extends LinkTextItem {
  // Container whose width sets the background width.
  private final Container frame;
  private final SupportModule owner;

  FocusFrameLabel(SupportModule argRef, String message, Font font, int x, int y, Container c) {
    super(message, font, 0, 5);
    this.owner = argRef;
    this.frame = c;
  }

  public final void paint(Graphics g, int x, int y, int width, int height) {
    // Background and text color switch on focus or highlight.
    if (this.hasFocus() || this.highlighted) {
      ImageAssets.activeGradientImage.draw(g, x - 10, y - 2, this.frame.getWidth(), height + 2);
      this.setColor(16777215);
    } else {
      g.setColor(16777215);
      // The white fill covers from 6 pixels above y to 34 pixels below the bottom of the text (y -
      // 6 plus height + 40), more than the gradient, so the previous highlight is painted over.
      g.fillRect(x - 10, y - 6, this.frame.getWidth(), height + 40);
      this.setColor(10264998);
    }

    super.paint(g, x, y, width, height);
  }
}
