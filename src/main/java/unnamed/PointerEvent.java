/*
 * EventMask that also carries a mutable x and y position for the event.
 */
package unnamed;

public final class PointerEvent extends EventMask {
   public int pointX;
   public int pointY;

   public PointerEvent(long flags, int x, int y) {
      super(flags);
      this.pointX = x;
      this.pointY = y;
   }
}
