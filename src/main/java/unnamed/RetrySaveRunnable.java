/*
 * Runs the form's saveSettings with the wrapped action as success callback, so the action follows
 * a completed save.
 */
package unnamed;

final class RetrySaveRunnable implements Runnable {
   private final PrivacySettingsForm owner;
   private final Runnable action;

   RetrySaveRunnable(PrivacySettingsForm owner, Runnable action) {
      this.owner = owner;
      this.action = action;
   }

   public final void run() {
      this.owner.saveSettings(this.action);
   }
}
