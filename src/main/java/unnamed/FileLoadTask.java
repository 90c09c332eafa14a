/*
 * Runs a sync job that sends cached entries in batches and waits for an acknowledgement of each
 * batch. execute() claims sync state 3, reopens the entry store, loads the retry state, adds any
 * extra names to it, and builds the work list from names or records unless entries were given.
 * Each batch is submitted with its number and a flag for whether it is the last, then awaited; the
 * first failure ends the job with an error code. Whatever happens, the finally block pauses the
 * store, commits the retry state only on success, and reports the outcome to the listener.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class FileLoadTask extends SyncJob {
   private Vector names;
   private boolean lookupByName;
   private Vector extraNames;
   private Vector entries = null;

   public FileLoadTask(SyncListener listener, Cache config, String fileId, boolean readOnly, Vector names, boolean lookupByName, Vector extraNames) {
      super(listener, config, fileId);
      this.names = names;
      this.lookupByName = lookupByName;
      // An empty list becomes null, so later null checks mean there are extra names to send.
      if (extraNames != null && extraNames.size() == 0) {
         extraNames = null;
      }

      this.extraNames = extraNames;
      this.readOnly = readOnly;
      if (this.extraNames != null) {
         AppUtils.logEntry(637318443064189308L, new Object[]{(new StringBuffer()).append(extraNames.size()).toString()});
      }

   }

   /**
    * Entries given here are used as they are, and execute() skips buildEntries().
    */
   public FileLoadTask(SyncListener listener, Cache config, String fileId, Vector entries) {
      super(listener, config, fileId);
      this.extraNames = null;
      this.entries = entries;
   }

   public final Vector getEntries() {
      return this.entries;
   }

   public final void execute() {
      int failed = 1;
      String message = "";
      byte errorCode = 0;
      boolean locked = false;

      try {
         // Code 2 means the state was not claimed, so the finally block leaves the sync state
         // alone.
         if(!setSyncState(3)) {
            errorCode = 2;
            return;
         }

         this.setCurrent(this);
         this.listener.onStart(3);
         locked = true;
         entryStore.resume();
         entryStore.close();
         AppUtils.logEntry(593139521613883094L, new Object[0]);
         // Without a loaded retry state there is nothing to commit, and nulling it keeps the
         // finally block from committing or resetting it.
         if(!this.retryState.load()) {
            this.retryState = null;
            AppUtils.logEntry(-4571729171874140771L, new Object[0]);
            errorCode = 5;
            return;
         }

         AppUtils.logEntry(-940324845740898359L, new Object[0]);
         if(this.extraNames != null) {
            int nameCount = this.extraNames.size();

            for(int i = 0; i < nameCount; ++i) {
               String name = (String)this.extraNames.elementAt(i);
               this.retryState.addName(name, false);
            }
         }

         if(this.entries == null) {
            if(this.names == null) {
               this.names = this.retryState.getJids();
            }

            this.entries = this.buildEntries();
         }

         Vector pending = this.entries;
         AppUtils.logEntry(-7243609728272219888L, new Object[]{(new StringBuffer()).append(pending.size()).toString()});
         // An empty list still ends as a success; code 3 only tells the listener there was nothing
         // to send.
         if(pending.isEmpty()) {
            errorCode = 3;
         }

         int index = 0;
         int size = pending.size();
         int batchNumber = 0;
         while(index < size) {
            int itemCount = 0;
            int added = 0;
            Vector batch = new Vector(50);

            // up to 50 entries go into one batch
            while(added < 50 && index < size && !this.isFull()) {
               PendingItem item = (PendingItem)pending.elementAt(index++);
               CachedRecord record = item.target;
               // Position -1 asks for every slot of the record, so one item can add several
               // entries to the batch.
               if(item.position == -1) {
                  int slotCount = record.keys.length;

                  for(int slot = 0; slot < slotCount; ++slot) {
                     if(this.addEntry(slot, item.target, batch)) {
                        ++added;
                     }
                  }
               } else if(this.addEntry(item.position, item.target, batch)) {
                  ++added;
               }

               ++itemCount;
            }

            // The extra names go with the first batch even when it has no entries; they are
            // cleared below, so later batches omit them.
            if(added > 0 || this.extraNames != null) {
               if(!this.submitBatch(batchNumber, index == size, false, batch, this.extraNames, false)) {
                  AppUtils.logEntry(-1264666382738724770L, new Object[0]);
                  errorCode = 11;
                  return;
               }

               AppUtils.logEntry(-8502628353361377412L, new Object[]{(new StringBuffer()).append(batchNumber).toString(), (new StringBuffer()).append(added).toString(), (new StringBuffer()).append(itemCount).toString()});
               int result;
               // A non-zero ack result is mapped: -3 to code 11, -4 to code 14, and any other
               // value to code 12, with the value as the message.
               if((result = this.awaitAck(batchNumber)) != 0) {
                  if(result == -3) {
                     errorCode = 11;
                     AppUtils.logEntry(-2644274254676281203L, new Object[0]);
                     return;
                  }

                  if(result == -4) {
                     errorCode = 14;
                     AppUtils.logEntry(518028126885593915L, new Object[0]);
                     return;
                  }

                  AppUtils.logEntry(1301331484224535020L, new Object[]{(new StringBuffer()).append(result).toString()});
                  errorCode = 12;
                  message = Integer.toString(result);
                  return;
               }

               AppUtils.logEntry(4449882929861271127L, new Object[0]);
            }

            this.extraNames = null;
            ++batchNumber;
         }

         failed = 0;
         this.entries = null;
         this.listener.onEnd(94);
      } catch (SyncException e) {
         errorCode = e.code;
         message = e.getMessage();
         return;
      } catch (Throwable e) {
         AppUtils.logEntry(6018536956600662205L, new Object[]{(new StringBuffer()).append(e.toString()).toString()});
         message = e.toString();
      } finally {
         if(locked) {
            entryStore.pause();
         }

         boolean committed = false;
         if(this.retryState != null && failed == 0) {
            committed = this.retryState.commit();
            this.retryState.reset();
         }

         if(errorCode != 2) {
            setSyncState(0);
         }

         this.listener.onFailure(this, failed == 0, committed, errorCode, message);
      }

   }

   private Vector buildEntries() {
      Vector entries = new Vector();
      int nameCount = this.names.size();
      PendingItem item;
      CacheEntry3 entry;
      // When looking up by name, each name is found in the store and its item uses the stored slot
      // index. Names with no entry, record or key are skipped, as are names whose record fails to
      // load.
      if(this.lookupByName) {
         for(int i = 0; i < nameCount; ++i) {
            item = new PendingItem((byte)0);
            String name = (String)this.names.elementAt(i);
            entry = entryStore.getEntry(name);
            if(entry != null && entry.record != null && entry.record.key != null) {
               item.position = entry.record.index;

               try {
                  if (false) throw (IOException) null;
                  item.target = entryStore.getRecord(entry.record.key);
                  entries.addElement(item);
               } catch (IOException e) {
                  AppUtils.logEntry(5798075678682092716L, new Object[]{(new StringBuffer()).append(AppUtils.maskJid(name)).toString(), (new StringBuffer()).append(e.getMessage()).toString()});
               }
            }
         }
      } else {
         // Otherwise the names are already records, and each item covers all of its slots.
         for(int i = 0; i < nameCount; ++i) {
            item = new PendingItem((byte)0);
            item.target = (CachedRecord)this.names.elementAt(i);
            item.position = -1;
            entries.addElement(item);
         }
      }

      this.names = null;
      return entries;
   }
}
