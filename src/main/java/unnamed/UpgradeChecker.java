/*
 * Background check for a newer version. checkForUpgrade starts it at most once per run, and only
 * when more than checkIntervalMs has passed since LicenseStore.getLastBackupTime() and flag 30 is
 * not set. The thread reads the first line of a version file over HTTP and compares it with the
 * current version. It stores a newer version, and always stores the check time, once a line was
 * read. A listener, if given, receives exactly one result.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStoreException;

public final class UpgradeChecker extends SafeThread {
   /**
    * 432000000 ms is 5 days.
    */
   private static long checkIntervalMs = 432000000L;
   private static boolean started = false;
   private final UpgradeListener listener;
   private final String url;

   public static synchronized void checkForUpgrade(String currentVersion) {
      long now;
      if (!started && (now = System.currentTimeMillis()) - LicenseStore.getLastBackupTime() > checkIntervalMs && !LicenseStore.isFlag30()) {
         // The current version string is passed in the url slot; checkVersion treats that field as
         // the current version.
         UpgradeChecker checker = new UpgradeChecker(currentVersion, (UpgradeListener)null);
         AppUtils.logEntry(-1487545093582822889L, new Object[0]);
         checker.start();
         started = true;
      }
   }

   public UpgradeChecker(String url, UpgradeListener listener) {
      super("upgrade checker");
      this.url = url;
      this.listener = listener;
   }

   public final void execute() {
      // checkVersion already notified the listener whenever it returns true, so this point only
      // reports failure.
      if (checkVersion(this.url, this.listener)) {
         return;
      }

      if (this.listener != null) {
         this.listener.onUpgradeResult(false, true, "");
      }

   }

   private static boolean checkVersion(String currentVersion, UpgradeListener listener) {
      boolean found = false;
      boolean newer = false;
      String latest = "";
      String versionUrl = AppUtils.readResourceBytes(AppConstants.encodedValueC);
      AppUtils.logEntry(-2823272106827900918L, new Object[]{new StringBuffer().append(versionUrl).toString()});
      HttpRequest request = new HttpRequest(versionUrl, HttpRequest.METHOD_GET, 2);

      try {
         int responseCode;
         if ((responseCode = request.getResponseCode()) == 200) {
            InputStream stream = request.openInputStream();
            StringBuffer buffer = new StringBuffer();

            try {
               int read;
               // read the first line only
               while((read = stream.read()) != -1 && read != 10) {
                  buffer.append((char)read);
               }
            } catch (IOException e) {
               ;
            }

            // An empty first line, or a read error before any byte, leaves found false, so the
            // check counts as failed.
            if (buffer.length() > 0) {
               found = true;
               latest = buffer.toString();
               AppUtils.logEntry(7648183941571006550L, new Object[]{new StringBuffer().append(latest).toString()});

               try {
                  int comparison = AppUtils.compareVersions(currentVersion, latest);
                  AppUtils.logEntry(-4915766926857244680L, new Object[]{new StringBuffer().append(comparison).toString()});
                  // A negative comparison means the current version is older; flag 30 then stops
                  // further checks in checkForUpgrade.
                  if (comparison < 0) {
                     newer = true;

                     try {
                        PrivacyStore.setFlag(30, true);
                        PrivacyStore.setString(79, latest);
                     } catch (RecordStoreException e) {
                        AppUtils.logEntry(5827593410434700970L, new Object[]{new StringBuffer().append(e.getMessage()).toString()});
                     }
                  }
               } catch (Throwable e) {
                  AppUtils.logEntry(6879793605063812612L, new Object[]{new StringBuffer().append(e.toString()).toString()});
               }

               try {
                  // The check time is saved whenever a line was read, even if the comparison
                  // threw.
                  PrivacyStore.setLong(29, System.currentTimeMillis());
               } catch (RecordStoreException e) {
                  AppUtils.logEntry(4825765136801223840L, new Object[]{new StringBuffer().append(e.getMessage()).toString()});
               }
            }
         } else {
            AppUtils.logEntry(6154647137317147235L, new Object[]{new StringBuffer().append(responseCode).toString()});
         }
      } catch (Throwable e) {
         AppUtils.logEntry(-2879577606400513795L, new Object[]{new StringBuffer().append(e.toString()).toString()});
         return found;
      } finally {
         request.close();
         // This runs before either return, so a found result is reported here even when a later
         // step threw.
         if (found && listener != null) {
            listener.onUpgradeResult(newer, false, latest);
         }

      }

      return found;
   }
}
