/*
 * Immutable long bit set; hasFlag is true when any requested bit is set.
 */
package unnamed;

public class EventMask {
   public final long flags;

   public EventMask(long flags) {
      this.flags = flags;
   }

   public final boolean hasFlag(long n) {
      return (this.flags & n) != 0L;
   }
}
