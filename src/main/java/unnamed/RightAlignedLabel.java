package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class RightAlignedLabel extends LinkTextItem {
  // Associated item; its focus is queried but does not change the color.
  private final SelectableItem focusable;
  private final SupportModule owner;

  RightAlignedLabel(SupportModule argRef, String message, Font font, int x, SelectableItem itemRef) {
    super(message, font, 5264208);
    this.owner = argRef;
    this.focusable = itemRef;
  }

  public final void paint(Graphics arg, int x, int y, int width, int height) {
    // Fixed color; drawn at the right edge when isLtrLanguage() is set.
    this.setColor(this.focusable.hasFocus() ? 10264998 : 10264998);
    // For right-to-left languages x becomes width - getWidth(), e.g. 240 - 60 = 180, placing the
    // label at the right edge.
    super.paint(arg, DeviceInfo2.isRtlLanguage() ? width - this.getWidth() : x, y, width, height);
  }

}
