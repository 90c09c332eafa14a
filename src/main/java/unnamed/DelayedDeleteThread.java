/*
 * Waits five minutes on its own thread, then calls AppUtils.readNoticeTime(true), even if the
 * sleep was interrupted.
 */
package unnamed;

final class DelayedDeleteThread extends SafeThread {
   DelayedDeleteThread(String name) {
      super(name);
   }

   public final void execute() {
      try {
         Thread.sleep(300000L);
      } catch (Exception e) {
         ;
      }

      AppUtils.readNoticeTime(true);
   }
}
