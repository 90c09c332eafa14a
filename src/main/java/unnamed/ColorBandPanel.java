/*
 * Draws a header panel: a filled background with a shadow frame, then one 1-pixel line for each
 * entry of SectionHeader.STRIPE_COLORS just below it. A one-line title and a one-line subtitle are
 * laid out over it as children. The constructor picks fonts and heights from the screen type
 * before build adds the text column. paint draws the background first and then lets the Container
 * superclass paint the children.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ColorBandPanel extends Container {
   private final boolean narrow;
   private final Font titleFont;
   private final Font textFont;
   private final int topInset;
   private final int pad;
   private final int headerHeight;
   private final int bandsTop;
   private final int bandCount;
   private final int margin;

   public ColorBandPanel(String title, String subtitle) {
      super(12L, true);
      // narrow takes the result of Screen.isWideScreen(), and the fonts, pad, header height and
      // vertical anchor all branch on it.
      this.narrow = Screen.isWideScreen();
      // The plain font is used only on narrow screens that are not Asha; every other case gets the
      // small bold font.
      this.titleFont = this.narrow && !PlatformDetector.detectAshaPlatform() ? TextUtils2.plainFont : TextUtils2.smallBoldFont;
      this.textFont = TextUtils2.smallPlainFont;
      this.topInset = 0;
      int value;
      if (this.narrow) {
         value = 0;
      } else {
         value = 5;
      }

      this.pad = value;
      if (this.narrow) {
         if (PlatformDetector.ashaPlatform) {
            value = 40;
         } else {
            value = 60;
         }
      } else {
         // Non-narrow headers are sized to fit both text lines plus the pad, e.g. baselines 12 and
         // 10 give 12 + 10 + 5 = 27.
         value = TextUtils2.getBaseline(this.textFont) + TextUtils2.getBaseline(this.titleFont) + value;
      }

      this.headerHeight = value;
      // The stripes start where the header ends, so headerHeight and bandsTop always hold the same
      // value.
      this.bandsTop = value;
      this.bandCount = SectionHeader.STRIPE_COLORS.length;
      this.margin = 18;
      this.build(title, subtitle);
   }

   private void build(String title, String subtitle) {
      this.removeAll();
      StringBuffer debug = new StringBuffer();
      debug.append("TEST: ").append(TextUtils2.getBaseline(this.titleFont)).append(" ").append(TextUtils2.getBaseline(this.textFont));
      AppUtils.doNothing();
      Container column = new Container(12L, true);
      column.setMargins2(this.pad, 0, 0, 0);
      int hAnchor;
      if (DeviceInfo2.isRtlLanguage()) {
         hAnchor = 8;
      } else {
         hAnchor = 4;
      }

      int vAnchor;
      if (this.narrow) {
         vAnchor = 2;
      } else {
         vAnchor = 16;
      }

      column.setAnchor(hAnchor | vAnchor);
      LinkTextItem titleItem;
      (titleItem = new LinkTextItem(title, this.titleFont, 5330001)).setMaxLines(1);
      LinkTextItem subtitleItem;
      (subtitleItem = new LinkTextItem(subtitle, this.textFont, 9541017)).setMaxLines(1);
      column.add(titleItem);
      column.add(subtitleItem);
      this.setMargins2(0, 18, 0, 18);
      this.add(column);
   }

   public final void setSize(int width, int height) {
      // The height is capped at the header plus one pixel row per stripe color; e.g. a narrow Asha
      // screen with 6 colors is never taller than 40 + 6 = 46.
      super.setSize(width, Math.min(height, this.bandsTop + this.bandCount));
   }

   public final void paint(Graphics g, int x, int y, int w, int h) {
      Bounds savedClip = GraphicsClipUtil.clipToRect(g, x, y, w, h);
      int panelWidth = this.getWidth();
      int bandY = y + this.bandsTop;
      int right = x + panelWidth;
      g.setColor(2510671);
      g.fillRect(x, y, panelWidth, this.bandsTop);
      g.setColor(14672097);
      GraphicsClipUtil.drawShadowFrame(g, x, y, panelWidth, this.headerHeight);

      // Stripe i is drawn at bandsTop + i across the full panel width.
      for (int band = 0; band < this.bandCount; ++band) {
         int lineY = bandY + band;
         g.setColor(SectionHeader.STRIPE_COLORS[band]);
         g.drawLine(x, lineY, right, lineY);
      }

      // The saved clip is restored before the children paint, so they are not limited to the
      // background rectangle.
      GraphicsClipUtil.setClip(g, savedClip);
      super.paint(g, x, y, w, h);
   }
}
