package unnamed;

/**
 * Started on the first run after an upgrade: once the start is over, deletes
 * the rotated logs that the previous version left, which no longer match the
 * code that runs.
 */
final class CleanupThread extends SafeThread {
   CleanupThread(String name) {
      super(name);
   }

   public final void execute() {
      try {
         Thread.sleep(300000L);
      } catch (Exception e) {
         ;
      }

      AppUtils.deleteMatchingFiles(AppUtils.getLogDirectory(), "*.old");
   }
}
