/*
 * Holds a long bit set; isFlagSet reports whether any given bit is set.
 */
package unnamed;

public final class EventFlags {
   private long flags = 1L;

   public EventFlags(long eventFlags) {
      this.flags = eventFlags;
   }

   public final boolean isFlagSet(long flag) {
    return (this.flags & flag) != 0L;
   }
}
