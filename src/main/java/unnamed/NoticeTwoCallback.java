/*
 * When a backup copy finishes, sends status notice 2 for the task's message.
 */
package unnamed;

final class NoticeTwoCallback implements DoneCallback {
   private final ScaleTask task;

   NoticeTwoCallback(ScaleTask task) {
      this.task = task;
   }

   public final void onComplete() {
      ScaleTask.sendNotice(ScaleTask.getTask(this.task).getMessage().key, 2);
   }
}
