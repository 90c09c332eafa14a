/*
 * One-pixel horizontal rule under the share screen's search field. It takes height 1 and draws a
 * line only while the field is visible, and collapses to height 0 otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ShareSeparator extends Widget {

   private final ShareScreen screen;


   ShareSeparator(ShareScreen screen, long flags) {
      super(0L);
      this.screen = screen;
   }

   public final void layoutContent(int width, int height) {
      this.setSize(width, ShareScreen.getTextField(this.screen).isVisible()?1:0);
   }

   public final void paint(Graphics graphics, int x, int y, int width, int height) {
      if(ShareScreen.getTextField(this.screen).isVisible()) {
         graphics.setColor(14145752);
         graphics.drawLine(x, y, x + this.getWidth(), y);
      }

   }
}
