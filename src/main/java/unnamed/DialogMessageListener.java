/*
 * Shows an info dialog when an SMS send finishes, with one language string for success and another
 * for failure, and returns to the stored screen afterward.
 */
package unnamed;

final class DialogMessageListener implements SmsListener {
  // Screen the result alert returns to.
  private final Screen messageScreen;
  private final SupportModule owner;

  DialogMessageListener(SupportModule arg, Screen screen) {
    this.owner = arg;
    this.messageScreen = screen;
  }

  public final void onSuccess() {
    Dialogs.showInfo(LangResources.getString(433), messageScreen);
  }

  public final void onFailure() {
    Dialogs.showInfo(LangResources.getString(434), messageScreen);
  }
}
