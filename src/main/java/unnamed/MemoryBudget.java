package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class MemoryBudget {
   private int available;
   private final int reserve;
   private final int maxGrant;
   private Hashtable allocations = new Hashtable();
   private long lastDumpTime;
   private int skippedCount = 0;
   private long lastGcTime;

   public MemoryBudget(int available, int reserve, int maxGrant) {
      this.available = available;
      this.reserve = reserve;
      this.maxGrant = maxGrant;
      AppUtils.logEntryUnflushed(-1549237177564874180L, new Object[]{String.valueOf(available), String.valueOf(reserve), String.valueOf(maxGrant)});
   }

   private int computeGrant(int minimum, int requested, String tag) {
      boolean collected = false;
      int available = this.available;
      int free = -1;

      try {
         free = (int)Runtime.getRuntime().freeMemory();
         if (requested > free || requested > this.available) {
            long now;
            if (Math.abs((now = System.currentTimeMillis()) - this.lastGcTime) > 50L) {
               collected = true;
               this.lastGcTime = now;
               Runtime.getRuntime().gc();
               Thread.yield();
               AppUtils.sleepMs(1L);
            } else {
               Thread.yield();
            }

            free = (int)Runtime.getRuntime().freeMemory();
         }
      } catch (Throwable e) {
         Checks.check(-4288116426958883515L, new Object[]{String.valueOf(tag), String.valueOf(minimum), String.valueOf(requested), String.valueOf(e)}, e);
      }

      int grant = available <= this.reserve && available < this.maxGrant ? this.maxGrant : available - this.reserve;
      if (free != -1 && free < grant) {
         grant = free;
      }

      if (minimum > grant && (minimum <= free || collected)) {
         long now;
         if ((now = System.currentTimeMillis()) - this.lastDumpTime > 60000L) {
            this.lastDumpTime = now;
            AppUtils.logEntryUnflushed(3502598996528698337L, new Object[]{String.valueOf(this.available), String.valueOf(free), String.valueOf(minimum), String.valueOf(requested), String.valueOf(tag), String.valueOf(this.skippedCount + 1)});
            this.skippedCount = 0;
            this.dump(false);
         } else {
            ++this.skippedCount;
         }
      }

      return requested < grant ? requested : grant;
   }

   public final synchronized boolean tryAllocate(int size, String tag) {
      return this.allocate(size, size, tag) != 0;
   }

   public final synchronized int allocate(int minimum, int requested, String tag) {
      int granted;
      if ((granted = this.computeGrant(minimum, requested, tag)) < minimum) {
         return 0;
      } else {
         this.available -= granted;
         Integer previous;
         if ((previous = (Integer)this.allocations.get(tag)) != null) {
            granted += previous;
         }

         this.allocations.put(tag, new Integer(granted));
         return granted;
      }
   }

   public final synchronized void release(int size, String tag) {
      Integer previous;
      if ((previous = (Integer)this.allocations.remove(tag)) != null) {
         this.available += size;
         int remaining;
         if ((remaining = previous - size) > 0) {
            this.allocations.put(tag, new Integer(remaining));
         }
      }

   }

   public static boolean isMemoryOk() {
      if (AppState.isStateThree()) {
         return PlatformDetector.detectAshaPlatform();
      } else {
         return true;
      }
   }

   public final String toString() {
      return "Total memory available for this accountant: " + this.available + "\nCurrent memory allocations: " + this.allocations;
   }

   public final void dump(boolean asRecord) {
      StringBuffer buffer = new StringBuffer();
      Enumeration keys = this.allocations.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
         Object size = this.allocations.get(key);
         buffer.append("[[[[" + key + " size " + size + "]]]]\n");
      }

      if (asRecord) {
         AppUtils.logRecord(8481199864554398384L, new Object[]{String.valueOf(this.allocations.size()), String.valueOf(this.available), String.valueOf(buffer)});
      } else {
         AppUtils.logEntryUnflushed(8481199864554398384L, new Object[]{String.valueOf(this.allocations.size()), String.valueOf(this.available), String.valueOf(buffer)});
      }
   }
}
