/*
 * Pairs a cached record with one slot index; the default -1 stands for all of its slots.
 */
package unnamed;

final class PendingItem {
   public CachedRecord target;
   public int position;

   private PendingItem() {
      this.position = -1;
   }

   PendingItem(byte ignored) {
      this();
   }
}
