package unnamed;

public final class EventFlags {
   private long flags = 1L;

   public EventFlags(long eventFlags) {
   }

   public final boolean isFlagSet(long flag) {
    return (this.flags & 1L) != 0L;
   }
}
