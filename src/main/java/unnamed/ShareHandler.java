/*
 * Bridges media and sound pickers to an asynchronous FileSelector. A select call blocks up to five
 * seconds for the selector to connect, stores the listener, and opens the selector. The selector's
 * callbacks set or clear the ready flag under a shared lock. They hand each chosen file to the
 * stored listener along with the stored media type.
 */
package unnamed;

public final class ShareHandler implements FileSelectorListener {

   private ShareListener listener = null;
   private byte mediaType;
   private FileSelector fileSelector = null;
   private boolean ready = false;
   /**
    * Guards fileSelector and ready; it is also the monitor that waitForReady sleeps on and the
    * connection callbacks notify.
    */
   private final Object lock = new Object();


   /**
    * Creates the selector only if none exists, so repeated calls reuse a pending connection; any
    * failure resets both fields so the next call can try again.
    */
   private void startConnection() {
      try {
         synchronized(this.lock) {
            if(this.fileSelector != null) {
               return;
            }

            this.fileSelector = new FileSelector(this);
         }

         this.fileSelector.connect();
      } catch (Throwable e) {
         synchronized(this.lock) {
            this.fileSelector = null;
            this.ready = false;
         }
         AppUtils.logEntry(4270088590080366774L, new Object[0]);
      }

   }

   /**
    * Returns at once when connected. Otherwise it starts a connection and waits on the lock for at
    * most 5000 ms, which releases the monitor so onConnected or onDisconnected can run and wake
    * it. It then reports the readiness seen at that point.
    */
   private boolean waitForReady() {
      synchronized(this.lock) {
         if(this.isReady()) {
            return true;
         } else {
            AppUtils.logEntry(-1763346720014344946L, new Object[0]);
            this.startConnection();

            try {
               this.lock.wait(5000L);
            } catch (Throwable e) {
               ;
            }

            boolean connected = this.isReady();
            AppUtils.logEntry(-3759094342298952594L, new Object[]{String.valueOf(connected)});
            return connected;
         }
      }
   }

   public final void clearListener() {
      this.listener = null;
   }

   public final void onStatus(String message) {
      AppUtils.logEntry(5983295242710133818L, new Object[]{String.valueOf(message)});
   }

   public final void onError(String message) {
      AppUtils.logEntry(5331137721368570385L, new Object[]{String.valueOf(message)});
   }

   public final void onConnected() {
      synchronized(this.lock) {
         this.ready = true;
         this.lock.notifyAll();
      }
   }

   /**
    * Clearing the selector makes the next waitForReady build and connect a new one.
    */
   public final void onDisconnected(int code) {
      synchronized(this.lock) {
         this.fileSelector = null;
         this.ready = false;
         this.lock.notifyAll();
      }

      AppUtils.logEntry(5455596074624757508L, new Object[]{String.valueOf(code)});
   }

   public final void onFileSelected(String name, String path, String mimeType, long size) {
      AppUtils.logEntry(6958667375201561138L, new Object[]{String.valueOf(mimeType), String.valueOf(path)});
      if(this.listener != null) {
         this.listener.onSelected(this.mediaType, name, path, mimeType, size);
      } else {
         AppUtils.logEntry(-3516315309055679383L, new Object[]{String.valueOf(mimeType)});
      }
   }

   /**
    * True only when the flag is set and a selector exists.
    */
   private boolean isReady() {
      synchronized(this.lock) {
         return this.ready && this.fileSelector != null;
      }
   }

   // drops the leading "file:///" and the trailing slash
   private static String stripFileUrl(String url) {
      return url == null?null:url.substring(8, url.length() - 1);
   }

   public final boolean selectSound(SoundSelectionListener soundListener) {
      if(!this.waitForReady()) {
         return false;
      } else {
         this.listener = soundListener;
         this.fileSelector.open("All", "Sound", "");
         return true;
      }
   }

   public final boolean selectMedia(ShareListener shareListener, byte type, TextInputField2 field) {
      if(!this.waitForReady()) {
         return false;
      } else {
         // On one-key-back devices the text field gives up focus before the picker opens.
         if(Widget.hasOneKeyBack && field != null) {
            field.setFocus(false);
         }

         String location = "All";
         String directory = "";
         String category;
         // Type 1 opens pictures from the internal photos directory, 2 music, 3 video, and any
         // other value everything.
         switch(type) {
         case 1:
            category = "Picture";
            location = "Internal";
            directory = stripFileUrl(System.getProperty("fileconn.dir.photos"));
            break;
         case 2:
            category = "Music";
            break;
         case 3:
            category = "Video";
            break;
         default:
            category = "All";
         }

         this.listener = shareListener;
         this.mediaType = type;
         this.fileSelector.open(location, category, directory);
         return true;
      }
   }
}
