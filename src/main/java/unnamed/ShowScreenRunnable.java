package unnamed;

final class ShowScreenRunnable implements Runnable {
   private final PrivacySettingsForm owner;
   private UiCanvas screen;

   public ShowScreenRunnable(PrivacySettingsForm owner, UiCanvas screen) {
      this.owner = owner;
      this.screen = screen;
   }

   public final void run() {
      ChatSessionManager.getInstance().setScreen(this.screen);
   }
}
