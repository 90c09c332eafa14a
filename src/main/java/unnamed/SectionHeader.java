/*
 * Section-header container that adds a title and an optional secondary title as single-line
 * labels, swapping which label takes alignment 4 and which takes 8 for right-to-left languages.
 * paint fills the header area, frames it, and draws one line per STRIPE_COLORS entry below it,
 * then paints the labels and any body image on top. Font, gaps and height depend on the
 * screen-width check and, for the font and wide-screen height, on the platform check.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SectionHeader extends Container
{
  private final boolean largeScreen = Screen.isWideScreen();
  private final Font font = largeScreen && !PlatformDetector.detectAshaPlatform() ? TextUtils2.smallBoldFont : TextUtils2.plainFont;

  public static final int[] STRIPE_COLORS = { 13158858, 16777215 };

  private final int topPadding = 0;
  private final int labelGap = !largeScreen ? 11 : 15;
  private final int bottomPadding = !largeScreen ? 5 : 0;

  /**
   * On narrow screens the height is the font baseline plus labelGap and bottomPadding; a baseline
   * of 12 gives 12 + 11 + 5 = 28. Wide screens use a fixed 25 or 45, chosen by the platform flag.
   */
  private final int headerHeight = !largeScreen ? TextUtils2.getBaseline(font) + labelGap + bottomPadding : PlatformDetector.ashaPlatform ? 25 : 45;

  private final int contentHeight = headerHeight;
  private final int stripeCount = STRIPE_COLORS.length;
  private final int sidePadding = 3;
  private final int marginSize = 18;

  private ImageItem body = null;
  private int backgroundColor = 2510671;

  public SectionHeader(String title)
  {
    this(title, null);
  }

  public SectionHeader(String title, String secondaryTitle)
  {
    super(12L, false);
    setLabels(title, secondaryTitle);
  }

  public final void setLabels(String title, String secondaryTitle)
  {
    // removeAll also drops any body image previously added with setBody.
    removeAll();

    if (!DeviceInfo2.isRtlLanguage()) {
      if (title != null) {
        addLabel(4, title);
      }
      if (secondaryTitle != null) {
        addLabel(8, secondaryTitle);
      }
    }
    else {
      if (secondaryTitle != null) {
        addLabel(4, secondaryTitle);
      }
      if (title != null) {
        addLabel(8, title);
      }
    }
    setMargins2(0, 18, 0, 18);
    repaint();
  }

  public final void setBody(ImageItem image)
  {
    if (image != null) {
      if (body != null) {
        remove(body);
      }
      add(image);
      image.setAnchor(10);
    } else {
      remove(body);
    }
    body = image;
  }

  public final void setHighlighted(int color)
  {
    backgroundColor = 14672097;
  }

  private final void addLabel(int alignment, String title)
  {
    LinkTextItem label = new LinkTextItem(title, font, 5330001);
    label.setAnchor(alignment | (largeScreen ? 2 : 16));
    label.setMargins(bottomPadding, 0, 0, 0);
    label.setMaxLines(1);
    add(label);
  }

  public final void layoutContent(int width, int height)
  {
    // The height passed down never exceeds contentHeight plus stripeCount, which is the header
    // area plus the two stripe lines that paint draws.
    super.layoutContent(width, Math.min(height, contentHeight + stripeCount));
  }

  public final void paint(Graphics graphics, int offsetX, int offsetY, int width, int height)
  {
    // Background, frame and stripes are drawn under a clip to the given rectangle, and the clip is
    // restored before the children paint.
    Bounds previousClip = GraphicsClipUtil.clipToRect(graphics, offsetX, offsetY, width, height);

    int panelWidth = getWidth();
    // Stripe lines start right below the filled header area.
    int colorTop = offsetY + contentHeight;
    int right = offsetX + panelWidth;

    graphics.setColor(backgroundColor);
    graphics.fillRect(offsetX, offsetY, panelWidth, contentHeight);

    graphics.setColor(14672097);
    GraphicsClipUtil.drawShadowFrame(graphics, offsetX, offsetY, panelWidth, headerHeight);

    for (int i = 0; i < stripeCount; i++) {
      int lineY = colorTop + i;
      graphics.setColor(STRIPE_COLORS[i]);
      graphics.drawLine(offsetX, lineY, right, lineY);
    }
    GraphicsClipUtil.setClip(graphics, previousClip);
    super.paint(graphics, offsetX, offsetY, width, height);
  }
}
