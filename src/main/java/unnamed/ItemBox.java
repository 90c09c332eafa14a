package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Container that paints its own background before its children.
 */
final class ItemBox extends Container {
  // Text associated with this box.
  private String label;
  private final SupportModule owner;

  public ItemBox(SupportModule argRef, long flags, boolean flag, String label) {
    super(flags, false);
    this.owner = argRef;
    this.label = label;
  }

  public final void paint(Graphics g, int x, int y, int w, int h) {
    // Fill area based on focus state: image when focused, solid white otherwise.
    if (this.hasFocus()) {
      ImageAssets.activeGradientImage.draw(g, x, y, w, h);
    } else {
      // The previous color is restored so children painted by super.paint keep their own color.
      int oldColor = g.getColor();
      g.setColor(-1);
      g.fillRect(x, y, w, h);
      g.setColor(oldColor);
    }

    super.paint(g, x, y, w, h);
  }

}
