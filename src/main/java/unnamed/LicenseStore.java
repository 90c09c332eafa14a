/*
 * Reads and writes account, credential, trial and option values kept under numbered keys in
 * PrivacyStore, and routes error reports to CrashLogReporter. createTrialRecord runs at start-up:
 * it notes any kill alert time, checks whether the stored identity still matches, and on a first
 * run or an identity change writes defaults plus a fresh randomised install time. Most getters
 * cast PrivacyStore.getValue to the expected type, while the time-based getters drop a stored
 * value and return 0 when it lies too far ahead. Two static times, the kill alert time and the
 * last sync time, live in memory only and drive the recent-time checks.
 */
package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordStoreException;

public final class LicenseStore {
   /**
    * Set only by createTrialRecord; while it stays 0, isKillAlertRecent is false because the
    * elapsed time is the whole clock value.
    */
   private static long killAlertTime = 0L;
   /**
    * Set only by markSyncTime; it is 0 until then, so both sync-recent checks start out false.
    */
   private static long lastSyncTime = 0L;

   /**
    * Returns true only when an earlier attempt time exists for a different identity, which also
    * starts the upgrade cleanup thread; a first run returns false, as does a repeat run with the
    * same identity.
    */
   public static boolean createTrialRecord(String identity) {
      long now = System.currentTimeMillis();
      // A positive notice time schedules DelayedDeleteThread, which calls readNoticeTime(true)
      // five minutes later.
      if((killAlertTime = AppUtils.readNoticeTime(false)) > 0L) {
         (new DelayedDeleteThread("delayed delete of kill alert")).start();
      }

      long lastAttempt = getLastAttemptTime();
      String storedIdentity = getStoredIdentity();
      // A stored attempt time of 0 means no earlier run, so setup is needed whatever identity is
      // stored.
      if(lastAttempt == 0L || !identity.equals(storedIdentity)) {
         boolean upgraded;
         if(lastAttempt > 0L) {
            AppUtils.logEntry(-4377319326647484362L, new Object[]{storedIdentity + "", TimeFormatter2.formatFullDateTime(lastAttempt) + ""});
            startUpgradeCleanup();
            upgraded = true;
         } else {
            AppUtils.logEntry(-8821755956957105224L, new Object[0]);
            upgraded = false;
         }

         // A random offset under 14 days (1209600000 ms) is added to a fixed base, so each install
         // gets its own time on top of that base; getInstallTime falls back to the same base.
         long offset = Math.abs((new Random()).nextLong()) % 1209600000L;
         long installTime = offset + 1500485506452L;
         AppUtils.logEntry(-5219301287922695923L, new Object[]{TimeFormatter2.formatDuration(offset) + ""});

         try {
            SettingEntry[] defaults = ConfigDefaults.loadDefaults();
            // Keys written here: 7 the current time, 8 the identity, 28 the install time, 30 false
            // and 79 null; they are appended after the defaults in one storeEntries call.
            SettingEntry[] entries = new SettingEntry[]{new SettingEntry(7, new Long(now)), new SettingEntry(8, identity), new SettingEntry(28, new Long(installTime)), new SettingEntry(30, Boolean.FALSE), new SettingEntry(79, (Object)null)};
            SettingEntry[] all;
            System.arraycopy(defaults, 0, all = new SettingEntry[defaults.length + 5], 0, defaults.length);
            System.arraycopy(entries, 0, all, defaults.length, 5);
            PrivacyStore.storeEntries(all);
         } catch (Exception e) {
            // A failed write is only logged, and the upgrade result is still returned.
            AppUtils.logEntry(-1463485234936030974L, new Object[]{e.toString() + ""});
         }

         return upgraded;
      } else {
         if(killAlertTime > 0L) {
            AppUtils.logEntry(8099408865352921085L, new Object[]{TimeFormatter2.formatFullDateTime(killAlertTime) + ""});
         }

         return false;
      }
   }

   public static void reportException(boolean flag, String tag, Throwable error) {
      reportError(flag, tag, error);
   }

   public static void reportError(boolean flag, String tag, Throwable error) {
      reportDetailed(flag, tag, (String)null, error, 0L);
   }

   /**
    * With details null and an error present, the message is just error.toString(); with both
    * present, the error text is appended to the details.
    */
   private static void reportDetailed(boolean flag, String tag, String details, Throwable error, long delay) {
      String message = details;
      if(error != null) {
         logThrowable(error);
         message = message != null?message + error.toString():error.toString();
      }

      CrashLogReporter.sendCrashLogDelayed(flag, tag, message, (Runnable)null, false, delay);
   }

   public static void logThrowable(Throwable error) {
      try {
         AppUtils.printStackTraceIfDebug(error);
         AppUtils.readTraceLog((String)null, true, true);
      } catch (Throwable e) {
         AppUtils.logEntry(-4659700802327144508L, new Object[]{e.toString() + ""});
      }
   }

   public static void logFailure(boolean flag, String tag, Throwable error) {
      logDetailed(flag, tag, (String)null, error);
   }

   public static void logDetailed(boolean flag, String tag, String details, Throwable error) {
      CrashLogReporter.sendEnvironmentInfo(tag, error != null?details + error.toString():details);
      long slot;
      // The environment info is always sent, but ReportThread starts only when
      // CrashLogReporter.acquireCheckSlot returns a nonzero slot.
      if((slot = CrashLogReporter.acquireCheckSlot()) == 0L) {
         return;
      }

      (new ReportThread(flag, tag, details, error, slot)).start();
   }

   public static void logMessage(String tag, String message) {
      CrashLogReporter.sendEnvironmentInfo(tag, message);
   }

   private static void startUpgradeCleanup() {
      (new CleanupThread("delayed upgrade cleanup")).start();
   }

   /**
    * Returns true only when both the device IMSI and the stored one (key 12) are non-empty and
    * differ; the first time an IMSI is seen it is stored, ignoring write failures, and false is
    * returned.
    */
   public static boolean hasTokenChanged() {
      String imsi;
      if((imsi = DeviceInfo2.getImsi()) != null && imsi.length() != 0) {
         String stored;
         if((stored = getStoredImsi()) != null && stored.length() != 0) {
            return !stored.equals(imsi);
         } else {
            try {
               PrivacyStore.setString(12, imsi);
            } catch (RecordStoreException e) {
               ;
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Outcomes by setting 35: an unreadable store gives false; no value gives true; a value
    * UrlCodec cannot decode is removed and gives true; a value CodeVerifier accepts for code and
    * number is removed and gives true; otherwise the result is false and the value is kept for
    * another try.
    */
   public static boolean verifyToken(int code, String number) {
      String encoded;
      try {
         encoded = PrivacyStore.getString(35);
      } catch (RecordStoreException e) {
         AppUtils.logEntry(7495057986465556430L, new Object[]{e});
         return false;
      }

      if(encoded == null) {
         AppUtils.logEntry(8158789698999026027L, new Object[0]);
         return true;
      } else {
         byte[] bytes;
         if((bytes = UrlCodec.decodeBytes(encoded)) == null) {
            AppUtils.logEntry(8458467695737106803L, new Object[0]);

            try {
               PrivacyStore.removeSetting(35);
            } catch (RecordStoreException e) {
               AppUtils.logEntry(2969880680820864122L, new Object[]{e});
            }

            return true;
         } else if(CodeVerifier.verify(code, number, bytes)) {
            AppUtils.logEntry(-9165885857150526317L, new Object[0]);

            try {
               PrivacyStore.removeSetting(35);
            } catch (RecordStoreException e) {
               AppUtils.logEntry(2969880680820864122L, new Object[]{e});
            }

            return true;
         } else {
            return false;
         }
      }
   }

   public static boolean hasStoredToken() {
      // A non-empty token file at getTokenPath counts first; otherwise a non-empty setting 35
      // does.
      if(AppUtils.getFileSize(getTokenPath()) > 0L) {
         return true;
      } else {
         String token;
         return (token = (String)PrivacyStore.getValue(35)) != null && token.length() != 0;
      }
   }

   public static String getTokenPath() {
      // Without PlatformDetector's platform flag, the directory is the bookmarks property, then
      // the received property, then AppConstants.privateDirectory, each choice logged; the file
      // name is appended with no separator added.
      if(PlatformDetector.ashaPlatform) {
         return "file:///Persistent/WhatsApp_token";
      } else {
         String directory;
         if((directory = System.getProperty("fileconn.dir.applications.bookmarks")) != null) {
            AppUtils.logEntry(-7240789086882301874L, new Object[0]);
         } else if((directory = System.getProperty("fileconn.dir.received")) != null) {
            AppUtils.logEntry(6073325063777659549L, new Object[0]);
         } else {
            AppUtils.logEntry(6426297629551258176L, new Object[0]);
            directory = AppConstants.privateDirectory;
         }

         return directory + "WhatsApp_token";
      }
   }

   public static boolean isFlag16() {
      return ((Boolean)PrivacyStore.getValue(16)).booleanValue();
   }

   public static boolean isFlag6() {
      return ((Boolean)PrivacyStore.getValue(6)).booleanValue();
   }

   public static boolean isMode1() {
      return ((Integer)PrivacyStore.getValue(64)).intValue() == 1;
   }

   public static boolean isMode0() {
      return ((Integer)PrivacyStore.getValue(64)).intValue() == 0;
   }

   public static boolean isModeMinus1() {
      return ((Integer)PrivacyStore.getValue(64)).intValue() == -1;
   }

   public static boolean isFlag32() {
      return ((Boolean)PrivacyStore.getValue(32)).booleanValue();
   }

   public static boolean isFlag56() {
      return ((Boolean)PrivacyStore.getValue(56)).booleanValue();
   }

   public static String getAccountId() {
      return (String)PrivacyStore.getValue(5);
   }

   public static boolean isAccountIdEmpty() {
      String accountId;
      return (accountId = (String)PrivacyStore.getValue(5)) == null || accountId.length() == 0;
   }

   /**
    * A stored code of 1 is reported as 2; any other code, such as 0 or 3, passes through
    * unchanged.
    */
   public static int getPlatformCode() {
      int code;
      return (code = ((Integer)PrivacyStore.getValue(4)).intValue()) == 1?2:code;
   }

   public static String getServerUrl() {
      return (String)PrivacyStore.getValue(27);
   }

   public static long getTrialEnd() {
      long value;
      // The last three decimal digits of the stored time act as a slot, the same digits
      // getTrialSlot returns.
      long slot = (value = ((Long)PrivacyStore.getValue(36)).longValue()) % 1000L;
      long remaining = value - System.currentTimeMillis();
      // The value is kept when it is at most 3 days ahead, and for slot 3 at most 1 day ahead. For
      // example, a value ending in 003 and 2 days ahead is removed and 0 is returned, while one
      // ending in 005 at 2 days is returned as it is; past values always pass.
      if((slot != 3L || remaining <= 86400000L) && remaining <= 259200000L) {
         return value;
      } else {
         AppUtils.logEntry(-3804185411666992988L, new Object[0]);

         try {
            PrivacyStore.removeSetting(36);
         } catch (RecordStoreException e) {
            AppUtils.logEntry(8064206680070017770L, new Object[]{e});
         }

         return 0L;
      }
   }

   public static int getTrialSlot() {
      return (int)(((Long)PrivacyStore.getValue(36)).longValue() % 1000L);
   }

   /**
    * True when there is no account id at all, or when hasPendingAccount holds for the one stored.
    */
   public static boolean isReady() {
      return !hasAccountId() || hasPendingAccount();
   }

   public static boolean hasAccountId() {
      return !isAccountIdEmpty();
   }

   public static boolean hasPendingAccount() {
      String pending = (String)PrivacyStore.getValue(44);
      String accountId = (String)PrivacyStore.getValue(5);
      // Needs a non-empty pending value (key 44) that AppUtils.stringsDiffer does not tell apart
      // from the account id (key 5), and a platform code above 0 after the 1-to-2 mapping.
      return pending != null && pending.length() != 0 && !AppUtils.stringsDiffer(pending, accountId) && getPlatformCode() > 0;
   }

   public static String getPendingAccount() {
      String pending = (String)PrivacyStore.getValue(44);
      String accountId = (String)PrivacyStore.getValue(5);
      // Unlike hasPendingAccount, returns the pending value only when both it and the account id
      // are non-empty and unequal by equals.
      return pending != null && pending.length() != 0 && accountId != null && accountId.length() != 0 && !pending.equals(accountId)?pending:null;
   }

   /**
    * Copies the number from key 3 into key 45 when key 45 holds -1, and the credential from key 2
    * into key 46 when key 46 is empty. Both keys are rewritten together once either fallback is
    * used, so a fully present pair is never rewritten.
    */
   public static void syncStoredCredentials() {
      try {
         boolean migrated = false;
         int number;
         // With -1 in both keys, number stays -1 and the case is only logged; if the credential
         // alone is migrated, -1 is then written into key 45.
         if((number = PrivacyStore.getInt(45)) == -1) {
            if((number = PrivacyStore.getInt(3)) == -1) {
               AppUtils.logEntry(6546177533157795706L, new Object[0]);
            } else {
               migrated = true;
            }
         }

         String credential;
         if((credential = PrivacyStore.getString(46)) == null || credential.length() == 0) {
            if((credential = PrivacyStore.getString(2)) != null && credential.length() != 0) {
               migrated = true;
            } else {
               AppUtils.logEntry(4972387856909961644L, new Object[0]);
            }
         }

         SettingEntry[] entries = new SettingEntry[]{new SettingEntry(45, new Integer(number)), new SettingEntry(46, credential)};
         if(migrated) {
            AppUtils.logEntry(-6868876142081480076L, new Object[]{number + credential + ""});
            PrivacyStore.storeEntries(entries);
         }
      } catch (RecordStoreException e) {
         AppUtils.logEntry(-1902420743352842204L, new Object[]{e});
      }
   }

   /**
    * Uses the same fallbacks as syncStoredCredentials but writes nothing: key 46 unless empty,
    * else key 2; getPrimaryNumber reads key 45 unless it is -1, else key 3.
    */
   public static String getPrimaryCredential() {
      String credential;
      return (credential = (String)PrivacyStore.getValue(46)) != null && credential.length() != 0?credential:(String)PrivacyStore.getValue(2);
   }

   public static int getPrimaryNumber() {
      int number;
      return (number = ((Integer)PrivacyStore.getValue(45)).intValue()) != -1?number:((Integer)PrivacyStore.getValue(3)).intValue();
   }

   public static String getSecondaryCredential() {
      return (String)PrivacyStore.getValue(2);
   }

   public static int getFallbackNumber() {
      return ((Integer)PrivacyStore.getValue(3)).intValue();
   }

   public static String getLicenseKey() {
      return (String)PrivacyStore.getValue(0);
   }

   public static boolean isLicenseKeyEmpty() {
      String key;
      return (key = (String)PrivacyStore.getValue(0)) == null || key.length() == 0;
   }

   public static long getRemainingTrialMs() {
      long value;
      // Returns the stored time itself, not the difference, when it is less than 3 days ahead or
      // already past (the difference is clamped to 0); farther ahead it is removed and 0 is
      // returned.
      long remaining = Math.max((value = ((Long)PrivacyStore.getValue(42)).longValue()) - System.currentTimeMillis(), 0L);
      if(remaining < 259200000L) {
         return value;
      } else {
         AppUtils.logEntry(6863026844355651028L, new Object[]{TimeFormatter2.formatDuration(remaining) + ""});

         try {
            PrivacyStore.removeSetting(42);
         } catch (RecordStoreException e) {
            AppUtils.logEntry(1815601526428937704L, new Object[]{e});
         }

         return 0L;
      }
   }

   public static long getRemainingGraceMs() {
      long remaining = (Long)PrivacyStore.getValue(43);
      // Returns the difference, which can be negative once the stored time is past; a value 10
      // days or more ahead is removed and 0 is returned.
      if((remaining = remaining - System.currentTimeMillis()) < 864000000L) {
         return remaining;
      } else {
         AppUtils.logEntry(-2588335860068060838L, new Object[]{TimeFormatter2.formatDuration(remaining) + ""});

         try {
            PrivacyStore.removeSetting(43);
         } catch (RecordStoreException e) {
            AppUtils.logEntry(2021371138131020239L, new Object[]{e});
         }

         return 0L;
      }
   }

   public static boolean isFlag1Set() {
      return ((Integer)PrivacyStore.getValue(1)).intValue() == 1;
   }

   public static long getLastAttemptTime() {
      return ((Long)PrivacyStore.getValue(7)).longValue();
   }

   private static String getStoredIdentity() {
      return (String)PrivacyStore.getValue(8);
   }

   public static long getLastCheckTime() {
      return ((Long)PrivacyStore.getValue(10)).longValue();
   }

   public static String getAlertText() {
      return (String)PrivacyStore.getValue(11);
   }

   /** The user's own status text, as the server last accepted it (setting 11, the same as getAlertText). */
   public static String getLastMessage() {
      return (String)PrivacyStore.getValue(11);
   }

   private static String getStoredImsi() {
      return (String)PrivacyStore.getValue(12);
   }

   public static int getRetryCount() {
      return ((Integer)PrivacyStore.getValue(13)).intValue();
   }

   public static int getBackoff() {
      return ((Integer)PrivacyStore.getValue(14)).intValue();
   }

   public static long getLastSyncTime() {
      return ((Long)PrivacyStore.getValue(47)).longValue();
   }

   /** Whether the first (cold) sync is done: a last sync time is stored. */
   public static boolean isColdSynced() {
      return getLastSyncTime() != 0L;
   }

   public static boolean isReadyAndPremium() {
      return hasAccountId() && isFlag6();
   }

   public static boolean isNotificationsOn() {
      return ((String)PrivacyStore.getValue(78)).equals("On");
   }

   public static boolean isVersionBelow3() {
      return ((Integer)PrivacyStore.getValue(80)).intValue() < 3;
   }

   public static boolean isVersionAtLeast3() {
      return ((Integer)PrivacyStore.getValue(80)).intValue() >= 3;
   }

   public static boolean isVersionAtLeast4() {
      return ((Integer)PrivacyStore.getValue(80)).intValue() >= 4;
   }

   /**
    * Categories 0 and 1 map to keys 20 and 24 here, to 21 and 25 for labels and to 22 and 26 for
    * hints; any other category throws IllegalArgumentException.
    */
   public static int choiceKey(int category) {
      switch(category) {
      case 0:
         return 20;
      case 1:
         return 24;
      default:
         throw new IllegalArgumentException("choice category");
      }
   }

   public static int getChoiceValue(int category) {
      return ((Integer)PrivacyStore.getValue(choiceKey(category))).intValue();
   }

   public static int choiceLabelKey(int category) {
      switch(category) {
      case 0:
         return 21;
      case 1:
         return 25;
      default:
         throw new IllegalArgumentException("choice category");
      }
   }

   public static String getChoiceLabel(int category) {
      return (String)PrivacyStore.getValue(choiceLabelKey(category));
   }

   public static int choiceHintKey(int category) {
      switch(category) {
      case 0:
         return 22;
      case 1:
         return 26;
      default:
         throw new IllegalArgumentException("choice category");
      }
   }

   public static int getChoiceHint(int category) {
      return ((Integer)PrivacyStore.getValue(choiceHintKey(category))).intValue();
   }

   public static boolean isFlag23() {
      return ((Boolean)PrivacyStore.getValue(23)).booleanValue();
   }

   public static long getInstallTime() {
      long value;
      // An unset or 0 install time falls back to the same base that createTrialRecord adds its
      // random offset to.
      return (value = ((Long)PrivacyStore.getValue(28)).longValue()) > 0L?value:1500485506452L;
   }

   public static long getLastBackupTime() {
      return ((Long)PrivacyStore.getValue(29)).longValue();
   }

   public static boolean isFlag30() {
      return ((Boolean)PrivacyStore.getValue(30)).booleanValue();
   }

   public static int getErrorCount() {
      int count = 0;

      try {
         count = PrivacyStore.getInt(95);
         return count;
      } catch (RecordStoreException e) {
         // A failed read is logged and gives 0.
         AppUtils.logEntry(-7403561383164543022L, new Object[]{e + ""});
         return count;
      }
   }

   public static String getStatusEntry() {
      return (String)PrivacyStore.getValue(79);
   }

   public static boolean isFlag31() {
      return ((Boolean)PrivacyStore.getValue(31)).booleanValue();
   }

   public static int getSessionCount() {
      return ((Integer)PrivacyStore.getValue(55)).intValue();
   }

   public static int getLoginMode() {
      int mode;
      // A value of -1 in key 70 means no explicit mode: boolean key 33 then chooses 2 when true or
      // 0 when false.
      if((mode = ((Integer)PrivacyStore.getValue(70)).intValue()) == -1) {
         boolean enabled;
         if((enabled = ((Boolean)PrivacyStore.getValue(33)).booleanValue())) {
            return 2;
         } else {
            return 0;
         }
      } else {
         return mode;
      }
   }

   public static boolean isKillAlertRecent() {
      // True within one hour (3600000 ms) of the recorded kill alert time.
      return System.currentTimeMillis() - killAlertTime < 3600000L;
   }

   public static boolean isSyncRecent() {
      // True within 60 seconds of markSyncTime; isSyncVeryRecent uses 5 seconds instead.
      return System.currentTimeMillis() - lastSyncTime < 60000L;
   }

   public static boolean isSyncVeryRecent() {
      return System.currentTimeMillis() - lastSyncTime < 5000L;
   }

   public static void markSyncTime() {
      lastSyncTime = System.currentTimeMillis();
   }

   public static boolean hasFlag91() {
      return ((Integer)PrivacyStore.getValue(91)).intValue() > 0;
   }

   /**
    * Passes details and delay on, but sets the flag to false before calling reportDetailed.
    */
   static void reportFailure(boolean flag, String tag, String details, Throwable error, long delay) {
      reportDetailed(false, tag, details, error, delay);
   }
}
