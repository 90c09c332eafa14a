package unnamed;

import java.util.Hashtable;

final class RecordIndex {
   private final Journal source;
   private final MemoryBudget budget;
   private Hashtable index = null;
   private int position = 0;

   public RecordIndex(Journal source, MemoryBudget budget) {
      this.source = source;
      this.budget = budget;
   }

   public final boolean isIndexed() {
      return this.index != null;
   }

   public final synchronized CacheEntry2 lookup(byte[] key) {
      return !Checks.check(6495293050131984425L, new Object[0], this.index != null) ? null : (CacheEntry2)this.index.get(new ByteArrayKey(key));
   }

   public final void buildIndex() {
      Hashtable table;
      synchronized(this) {
         if (this.index == null) {
            this.index = new Hashtable();
         }

         table = this.index;
      }

      RecordReader2 reader = this.source.cursor(this.position, true, true, 51200);

      CacheEntry2 entry;
      while(reader.hasMoreElements() && (entry = reader.readNext()) != null) {
         ByteArrayKey key = new ByteArrayKey(entry.primary);
         CacheEntry2 existing = (CacheEntry2)table.get(key);
         table.put(key, this.source.combine(existing, entry));
         int offset = reader.getOffset();

         synchronized(this) {
            // stop when the index was discarded or replaced meanwhile
            if (table != this.index) {
               break;
            }

            this.position = offset;
         }
      }

   }

   public final synchronized void discardIndex() {
      this.index = null;
      this.position = 0;
   }

   public final synchronized void resetIndex() {
      this.index = new Hashtable();
      this.position = 0;
   }
}
