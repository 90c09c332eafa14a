package unnamed;

/**
 * Sends a crash log for a failure, off the caller's thread: the caller has
 * taken the report slot, which lets the upload go ahead.
 */
final class ReportThread extends SafeThread {
   private final boolean flag;
   private final String tag;
   private final String details;
   private final Throwable error;
   private final long slot;

   ReportThread(boolean flag, String tag, String details, Throwable error, long slot) {
      super("crash report");
      this.flag = flag;
      this.tag = tag;
      this.details = details;
      this.error = error;
      this.slot = slot;
   }

   public final void execute() {
      LicenseStore.reportFailure(this.flag, this.tag, this.details, this.error, this.slot);
   }
}
