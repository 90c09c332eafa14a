/*
 * Monitor task that clears its source's monitor once the transfer looks stalled. That happens when
 * the session is cancelled or closed, when progress goes backwards, or when progress stays put for
 * over 10 seconds.
 */
package unnamed;

final class StallWatchdog extends SafeTask {
   private long lastSeen;
   private long lastCheckTime;
   private final String sourceName;
   private final FileMediaSource owner;

   StallWatchdog(FileMediaSource owner, String taskName, String sourceName) {
      super(taskName);
      this.owner = owner;
      this.sourceName = sourceName;
      this.lastSeen = 0L;
      this.lastCheckTime = 0L;
   }

   private boolean isStalled() {
      if(!FileMediaSource.getSession(this.owner).isCancelled() && !FileMediaSource.getSession(this.owner).isClosed()) {
         if(this.owner.progress < this.lastSeen) {
            AppUtils.logEntry(-7135012822507879124L, new Object[]{(new StringBuffer()).append(this.sourceName).toString(), (new StringBuffer()).append(this.lastSeen).toString(), (new StringBuffer()).append(this.owner.progress).toString()});
            return true;
         }

         long now;
         // The first check always resets, since lastCheckTime starts at 0 and the gap exceeds 20
         // seconds.
         long idle = (now = System.currentTimeMillis()) - this.lastCheckTime;
         // progress moved or the clock jumped: start timing again
         if(this.lastSeen != this.owner.progress || Math.abs(idle) > 20000L) {
            this.lastSeen = this.owner.progress;
            this.lastCheckTime = now;
            idle = 0L;
         }

         if(idle > 10000L) {
            return true;
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * A stall seen on the first check clears the monitor at once. Otherwise the check runs again
    * after 1 second, and the monitor is cleared only if the transfer is stalled then.
    */
   public final void execute() {
      if(!this.isStalled()) {
         AppUtils.sleepMs(1000L);
         if(!this.isStalled()) {
            return;
         }
      }

      this.owner.setMonitor(0, 0, (Runnable)null);
   }
}
