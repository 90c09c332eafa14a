/*
 * Builds a non-opaque tooltip around a Container whose padded body holds one text label, and
 * paints its frame from one shared sprite. paintOverlay first draws the sprite over the body,
 * clipped to the part above the bottom inset. It then draws the bottom strip in clipped pieces so
 * the arrow can sit at pointerX relative to the anchor. Only after that does it paint the held
 * content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class TooltipVertical extends WidgetHolder {
  private static ImageSprite tooltipImage = new ImageSprite("/565-tooltip-vertical.png", 17, 17, 24, 60);
  private boolean hasArrow;
  private int pointerX;
  private int anchor;
  public final Container body;
  private LinkTextItem label;
  private Container container;

  public TooltipVertical(String text, int minWidth, boolean hasArrow, int pointerX, int anchor) {
    super(new Container(40L, true), false);
    this.hasArrow = hasArrow;
    this.pointerX = pointerX;
    this.anchor = anchor;
    container = (Container) widget;
    body = new Container(4L, true);
    body.setMargins(0, 0, minWidth - 18, 0);
    body.setMargins2(20, 25, 30, 25);
    container.add(body);
    label = new LinkTextItem(text, TextUtils2.smallPlainFont, -171850035);
    body.add(label);
  }

  public final void paintOverlay(Graphics g, int x, int y, int width, int height) {
    int left = x + body.getX();
    int top = y + body.getY();
    int bodyWidth = body.getWidth();
    int bodyHeight = body.getHeight();
    int right = left + bodyWidth;
    int leftInset = tooltipImage.getLeftInset();
    int rightWidth = tooltipImage.getRightInset();
    int bottomInset = tooltipImage.getBottomInset();
    int centerHeight = bodyHeight - bottomInset;

    // With no room above the bottom inset, or a body no wider than both insets, nothing is
    // painted, content included.
    if ((centerHeight > 0) && (bodyWidth > leftInset + rightWidth)) {
      Bounds bounds = GraphicsClipUtil.clipToRect(g, left, top, bodyWidth, centerHeight);
      tooltipImage.draw(g, left, top, bodyWidth, bodyHeight);
      GraphicsClipUtil.setClip(g, bounds);
      // Without an arrow the width is 0, so the arrow slice is empty and the two runs meet.
      int arrowWidth = hasArrow ? 28 : 0;

      int offset = pointerX;
      int arrowX;

      // place the arrow according to the horizontal anchor
      if ((anchor & Graphics.RIGHT) != 0) {
        int rightMaxX = -rightWidth - arrowWidth / 2;
        arrowX = Math.min(offset, rightMaxX) + (left + width);
      } else if ((anchor & 1) != 0) {
        arrowX = offset + (left + width / 2);
      } else {
        int leftMaxX = leftInset - arrowWidth / 2;
        arrowX = Math.max(offset, leftMaxX) + left;
      } 

      int arrowMinX = arrowX - arrowWidth / 2;
      int arrowMaxX = arrowX + arrowWidth / 2;
      // topCorner is the width of the left corner piece, 28 less than the left inset.
      int topCorner = leftInset - 28;
      int cornerRight = left + topCorner;
      // bottom edge is drawn in pieces: left corner, run to the arrow, arrow, run after the arrow, right corner
      Bounds cornerClip = GraphicsClipUtil.clipToRect(g, left, top + centerHeight, topCorner, bottomInset);
      tooltipImage.draw(g, left, top, bodyWidth, bodyHeight);
      GraphicsClipUtil.setClip(g, cornerClip);
      // The draw starts leftInset before cornerRight and ends rightWidth past arrowMinX, so both
      // inset areas of the sprite fall outside this clip. The run after the arrow is placed the
      // same way between arrowMaxX and right - rightWidth.
      Bounds leftClip = GraphicsClipUtil.clipToRect(g, cornerRight, top + centerHeight, arrowMinX - cornerRight, bottomInset);
      tooltipImage.draw(g, cornerRight - leftInset, top, arrowMinX - (cornerRight - leftInset) + rightWidth, bodyHeight);
      GraphicsClipUtil.setClip(g, leftClip);
      Bounds arrowClip = GraphicsClipUtil.clipToRect(g, arrowMinX, top + centerHeight, arrowMaxX - arrowMinX, bottomInset);
      tooltipImage.draw(g, arrowMinX - leftInset + arrowWidth, top, bodyWidth, bodyHeight);
      GraphicsClipUtil.setClip(g, arrowClip);
      Bounds rightClip = GraphicsClipUtil.clipToRect(g, arrowMaxX, top + centerHeight, right - rightWidth - arrowMaxX, bottomInset);
      tooltipImage.draw(g, arrowMaxX - leftInset, top, right - rightWidth - (arrowMaxX - leftInset) + rightWidth, bodyHeight);
      GraphicsClipUtil.setClip(g, rightClip);
      Bounds endClip = GraphicsClipUtil.clipToRect(g, right - rightWidth, top + centerHeight, rightWidth, bottomInset);
      tooltipImage.draw(g, left, top, bodyWidth, bodyHeight);
      GraphicsClipUtil.setClip(g, endClip);
      super.paintOverlay(g, x, y, width, height);
    } 
  }

  public final boolean isOpaque() {
    return false;
  }
}
