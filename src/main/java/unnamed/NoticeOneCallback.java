/*
 * When a backup copy finishes, sends status notice 1 for the task's message.
 */
package unnamed;

final class NoticeOneCallback implements DoneCallback {
   private final ScaleTask task;

   NoticeOneCallback(ScaleTask task) {
      this.task = task;
   }

   public final void onComplete() {
      ScaleTask.sendNotice(ScaleTask.getTask(this.task).getMessage().key, 1);
   }
}
