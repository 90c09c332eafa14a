/*
 * Adapts one Widget into an overlay handler. paintOverlay places the widget in a viewport by its
 * anchor bits and stores the viewport origin, and dispatchEvent shifts later pointer coordinates
 * by that origin before hit-testing. With alwaysConsume, the default, unused events and keys still
 * count as handled, so they do not reach handlers behind the overlay.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class WidgetHolder implements Relayoutable, EventHandler {
   private boolean alwaysConsume = true;
   private int offsetX;
   private int offsetY;
   public final Widget widget;

   public boolean isOpaque(){
      return false;
   }
  
   public WidgetHolder(Widget widget) {
      this(widget, true);
   }

   public WidgetHolder(Widget widget, boolean alwaysConsume) {
      this.widget = widget;
      this.alwaysConsume = alwaysConsume;
   }

   public Object dispatchEvent(int x, int y, int type, EventMask flags) {
      // Offsets come from the last paintOverlay. Example: with origin (10,20), a point (5,5)
      // becomes (15,25) and is then made relative to the widget's stored position.
      x += this.offsetX;
      y += this.offsetY;
      Bounds bounds = new Bounds(this.widget.getX(), this.widget.getY(), this.widget.getWidth(), this.widget.getHeight());
      Object h=null;
      if (bounds.contains(x, y)) {
       h = this.widget.handleEvent(x - bounds.x, y - bounds.y, type, flags);
      } 
      if(h == null && this.alwaysConsume == true) return Boolean.TRUE;
      else return h;
   }

   public final Boolean handleKey(int typeOrCode) {
      // In pass-through mode, code 0 is left to other handlers.
      if(!this.alwaysConsume && typeOrCode==0) return null;
      if (this.widget.requestFocus(typeOrCode)) {
         return Boolean.TRUE;
      } else if (this.alwaysConsume) {
         return Boolean.FALSE;
      } else {
         return null;
      }
   }

   public void layoutOverlay(int maxWidth, int maxHeight) {
      this.widget.layoutContent(maxWidth, maxHeight);
   }

   public void paintOverlay(Graphics g, int x, int y, int viewportWidth, int viewportHeight) {
      // place the widget inside the viewport according to its anchor bits
      int innerX;
      int anchor = this.widget.getAnchor();
      // Example for bit 1 (centre): viewport x 0, width 100 and a 120-wide widget give innerX = 50
      // - 60 = -10.
      if ((anchor&8) != 0) {
         innerX = x + viewportWidth - this.widget.getWidth();
      } else if ((anchor&1) != 0) {
         innerX = x + viewportWidth / 2 - this.widget.getWidth() / 2;
      } else {
         innerX = x;
      }

      int innerY;
      if ((anchor&32) != 0) {
         innerY = y + viewportHeight - this.widget.getHeight();
      } else if ((anchor&2) != 0) {
         innerY = y + viewportHeight / 2 - this.widget.getHeight() / 2;
      } else {
         innerY = y;
      }

      this.widget.setLocation(innerX, innerY);
      this.offsetX = x;
      this.offsetY = y;
      // The visible width runs from innerX to the viewport's right edge, is capped at the widget's
      // size and is never negative; above, it is min(110, 120) = 110.
      int clippedWidth = Math.max(Math.min(x + viewportWidth - innerX, this.widget.getWidth()), 0);
      int clippedHeight = Math.max(Math.min(y + viewportHeight - innerY, this.widget.getHeight()), 0);
      this.widget.paint(g, innerX, innerY, clippedWidth, clippedHeight);
   }

   public final void invalidateLayout() {
      if (this.widget instanceof Relayoutable) {
         ((Relayoutable)this.widget).invalidateLayout();
      }

   }
}
