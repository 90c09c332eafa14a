/*
 * Supplies the contacts list rows from ChatSessionManager's listeners vector. getItems loads a
 * window of records through EntryLoader and turns each into a disabled TextItem whose name and
 * status come from reverse lookups of the record's keys, while fetchMore runs a prefix search
 * through ContactSearchCallback. A load failure switches the model into a busy state, in which the
 * row count is 0 and the overlay shows a different message; reset clears that state and re-arms
 * hasMore.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ContactList2 implements LazyListModel, CompositeListModel {
   private Screen screen;
   private MenuCommand command = null;
   private Vector commands = new Vector(1);
   private PeopleHeaderItem infoPopup = null;
   /**
    * Set by enterBusy after a failed load and cleared only by reset; while set, getRowCount
    * reports no rows.
    */
   private boolean busy = false;
   /**
    * Lets hasMore answer true exactly once after construction or each reset.
    */
   private boolean firstShow = true;

   public ContactList2(Screen screen) {
      this.screen = screen;
   }

   public final void setCommand(MenuCommand command) {
      this.command = command;
   }

   public final void reset() {
      this.firstShow = true;
      this.busy = false;
   }

   public static CachedRecord getEntry(int index) {
      return (CachedRecord)ChatSessionManager.getInstance().listeners.elementAt(index);
   }

   /**
    * The guard makes the layout request happen once per busy period, not once per failed load.
    */
   private void enterBusy() {
      if(!this.busy) {
         this.busy = true;
         this.screen.requestLayout();
      }
   }

   public final int getRowCount() {
      if(this.busy) {
         return 0;
      } else {
         try {
            if(false) {
               throw new IOException();
            } else {
               return ChatSessionManager.getInstance().getContactCount();
            }
         } catch (IOException e) {
            AppUtils.logEntry(-8385289299777690532L, new Object[]{e + ""});
            this.enterBusy();
            return 0;
         }
      }
   }

   private TextItem buildItem(CachedRecord record) {
      if(record == null) {
         return new TextItem("", (String)null, (String)null, false, (String)null, this.screen);
      } else {
         String title = record.getTitle();
         String name = null;
         String status = null;
         String[] numbers = record.keys;

         // Scans every key: the first key with a reverse name supplies the name, but a key with a
         // status text overrides it, so keys [a, b] where only b has a status show b's name and
         // status.
         for(int i = 0; i < numbers.length; ++i) {
            String reverseName;
            if((reverseName = ChatSessionManager.getInstance().getReverseName(numbers[i])) != null) {
               if(name == null) {
                  name = reverseName;
               }

               String statusText;
               if((statusText = ChatSessionManager.getInstance().getStatusText(reverseName)) != null) {
                  // more than one number carries a status: show the shared text instead
                  if(status != null) {
                     status = LangResources.getString(418);
                     break;
                  }

                  status = statusText;
                  name = reverseName;
               }
            }
         }

         TextItem item;
         (item = new TextItem(title, status, (String)null, false, name, this.screen)).enabled = false;
         return item;
      }
   }

   /**
    * Rows outside the listeners vector give null, which getItems skips.
    */
   public final ItemRenderer getItem(int index) {
      return index >= 0 && index < ChatSessionManager.getInstance().listeners.size()?this.buildItem(getEntry(index)):null;
   }

   public final Vector getItems(int start, int count) {
      int loaded;
      try {
         if(false) {
            throw new MissingFileException(CachedRecord.INDEX_PATH);
         }

         loaded = EntryLoader.loadEntries(start, count, ChatSessionManager.getInstance().listeners, (EntryFilter)null, ChatSessionManager.getInstance().getCache());
      } catch (MissingFileException e) {
         this.enterBusy();
         return null;
      } catch (IOException e) {
         AppUtils.logEntry(1563181936775961484L, new Object[]{e + ""});
         this.enterBusy();
         return null;
      }

      Vector items = new Vector();
      ChatSessionManager.getInstance().getTaskQueue().prepare();
      // Only the rows loadEntries reports as loaded are built; start 20 with 8 loaded builds rows
      // 20 to 27.
      int end = start + loaded;

      for(int i = start; i < end; ++i) {
         TextItem item;
         if((item = (TextItem)this.getItem(i)) != null) {
            items.addElement(item);
         }
      }

      return items;
   }

   public final int fetchMore(int start, int maxCount, Vector matches, String query, ContactFilterTask task) {
      // A one-element array so ContactSearchCallback.accept can write back the index after the
      // last record it examined; it stays at start if none was examined.
      int[] nextIndex = new int[]{start};
      // Matches already in the vector are counted out, so maxCount limits only the new matches
      // from this call.
      int baseSize = matches.size();

      try {
         if(false) {
            throw new MissingFileException(CachedRecord.INDEX_PATH);
         }

         EntryLoader.loadEntries(start, 1, ChatSessionManager.getInstance().listeners, new ContactSearchCallback(this, nextIndex, query, matches, baseSize, maxCount, task), ChatSessionManager.getInstance().getCache());
      } catch (MissingFileException e) {
         this.enterBusy();
      } catch (IOException e) {
         AppUtils.logEntry(1563181936775961484L, new Object[]{e + ""});
         this.enterBusy();
      }

      // On a load failure the model turns busy and the returned index is wherever the search had
      // got to.
      return nextIndex[0];
   }

   /**
    * Every row shares the same command, the one ContactScreen passes to setCommand.
    */
   public final MenuCommand getRowCommand(int index) {
      return this.command;
   }

   public final Vector getRowItems(int index) {
      return this.commands;
   }

   public final boolean hasMore() {
      if(this.firstShow) {
         this.firstShow = false;
         return true;
      } else {
         return false;
      }
   }

   public final int getRowHeight() {
      return 51;
   }

   public final Object dispatchEvent(int x, int y, int kind, EventMask mask) {
      return this.infoPopup == null?null:this.infoPopup.handleEvent(x, y, kind, mask);
   }

   /**
    * Creates the popup on first layout, so dispatchEvent, paintOverlay and handleKey do nothing
    * until this has run; the popup text follows the busy flag at each layout.
    */
   public final void layoutOverlay(int width, int height) {
      if(this.infoPopup == null) {
         this.infoPopup = new PeopleHeaderItem((String)null);
      }

      if(this.busy) {
         this.infoPopup.setText(LangResources.getString(435));
      } else {
         this.infoPopup.setText(LangResources.getString(436));
      }

      this.infoPopup.layoutContent(width, height);
   }

   public final void paintOverlay(Graphics g, int x, int y, int width, int height) {
      if(this.infoPopup == null) {
         return;
      }

      this.infoPopup.paint(g, x, y, width, height);
   }

   public final Boolean handleKey(int keyCode) {
      return this.infoPopup == null?Boolean.FALSE:(this.infoPopup.requestFocus(keyCode)?Boolean.TRUE:Boolean.FALSE);
   }

   public final boolean isOpaque() {
      return true;
   }
}
