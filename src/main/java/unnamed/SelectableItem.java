/*
 * A focusable container that holds an int value and a selection flag. It fills its whole area with
 * the gradient image when focused and with white otherwise, then paints its children on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class SelectableItem extends Container {
  // The value for this widget.
  public int value;
  private boolean selected;
  private final SupportModule owner;

  public SelectableItem(SupportModule argRef, int value, boolean sel) {
    super(5L, true);
    this.owner = argRef;
    this.value = value;
    this.selected = sel;
  }

  public final void paint(Graphics g, int x, int y, int w, int h) {
    if (this.hasFocus()) {
      ImageAssets.activeGradientImage.draw(g, x, y, w, h);
    } else {
      // The previous color is restored so that the white fill does not carry over to the children
      // painted afterward.
      int oldColor = g.getColor();
      g.setColor(-1);
      g.fillRect(x, y, w, h);
      g.setColor(oldColor);
    }

    super.paint(g, x, y, w, h);
  }
}
