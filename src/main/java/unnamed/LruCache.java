package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LruCache {
   private int maxWeight;
   private Hashtable map = new Hashtable();
   private Vector order = new Vector();
   private int totalSize = 0;

   public LruCache(int maxWeight) {
      this.maxWeight = maxWeight;
   }

   public final int size() {
      return this.totalSize;
   }

   public final synchronized String summary() {
      return new StringBuffer().append(this.order.size()).append('/').append(this.totalSize).append('/').append(this.maxWeight).toString();
   }

   public final int getOrderSize() {
      return this.order.size();
   }

   public final synchronized Object get(Object key) {
      if (key == null) {
         return null;
      } else {
         Object value;
         if ((value = this.map.get(key)) != null) {
            this.order.removeElement(key);
            this.order.addElement(key);
         }

         return value;
      }
   }

   public final synchronized void put(Object key, Object value) {
      this.putSized(key, value, -1);
   }

   public final synchronized void putWithOldSize(Object key, Object value, int oldSize) {
      this.putSized(key, value, oldSize);
   }

   private synchronized void putSized(Object key, Object value, int oldSize) {
      if (key != null && value != null) {
         Object previous = this.get(key);
         if (value == previous && oldSize <= 0) {
            if (!(value instanceof Sizeable)) {
               return;
            }

            throw new RuntimeException("MRUTable.put: cannot put same reference value " + value + " and not indicate oldSizeOfValue");
         } else {
            int delta;
            if (previous == null) {
               delta = value instanceof Sizeable ? ((Sizeable)value).size() : 1;
            } else {
               if (oldSize < 0 && previous instanceof Sizeable) {
                  oldSize = ((Sizeable)previous).size();
               }

               delta = value instanceof Sizeable ? ((Sizeable)value).size() - oldSize : 0;
            }

            // evict the least recently used entries until the new value fits
            while(this.totalSize > 0 && delta + this.totalSize > this.maxWeight && !key.equals(this.order.elementAt(0))) {
               Object eldest = this.order.elementAt(0);
               this.order.removeElementAt(0);
               Object evicted = this.map.remove(eldest);
               this.totalSize -= evicted instanceof Sizeable ? ((Sizeable)evicted).size() : 1;
            }

            if (delta + this.totalSize <= this.maxWeight) {
               this.map.put(key, value);
               if (previous == null) {
                  this.order.addElement(key);
               }

               this.totalSize += delta;
            } else if (previous != null) {
               this.map.remove(key);
               this.order.removeElement(key);
               this.totalSize -= previous instanceof Sizeable ? oldSize : 1;
            }

         }
      }
   }

   public final synchronized void remove(Object key) {
      if (key == null) {
         return;
      }

      Object value;
      if ((value = this.map.remove(key)) != null) {
         this.totalSize -= value instanceof Sizeable ? ((Sizeable)value).size() : 1;
         this.order.removeElement(key);
      }

   }

   public final synchronized void removeMatching(KeyMatcher matcher) {
      Enumeration keys = this.map.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
         if (matcher.matches(key)) {
            this.remove(key);
         }
      }

   }

   public final synchronized void clear() {
      this.order.removeAllElements();
      this.map.clear();
      this.totalSize = 0;
   }
}
