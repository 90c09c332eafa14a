/*
 * Runnable that switches the chat session manager's display to the screen it was built with,
 * serving as an alert navigation action.
 */
package unnamed;

final class ShowScreenRunnable implements Runnable {
   private final PrivacySettingsForm owner;
   private Screen screen;

   public ShowScreenRunnable(PrivacySettingsForm owner, Screen screen) {
      this.owner = owner;
      this.screen = screen;
   }

   public final void run() {
      ChatSessionManager.getInstance().setScreen(this.screen);
   }
}
