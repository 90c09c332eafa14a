package unnamed;

/**
 * Runnable that shows a busy alert built from string 432 and the message, then starts the sender,
 * so the alert is up before sending begins.
 */
final class AlertAndStartTask implements Runnable {
  // Argument formatted into the alert message.
  private final String message;
  // Callback passed to the alert.
  private final Runnable onDismiss;
  // Screen context for the alert.
  private final Screen screen;
  // Sender task to start.
  private final SmsSender task;
  private final SupportModule owner;

  AlertAndStartTask(SupportModule argRef, String msg, Runnable alertCallback, Screen screenRef, SmsSender timeoutTask) {
    this.owner = argRef;
    this.message = msg;
    this.onDismiss = alertCallback;
    this.screen = screenRef;
    this.task = timeoutTask;
  }

  public final void run() {
    // Show alert with formatted message, then start sending task.
    Dialogs.showBusy(LangResources.getStringWithArg(432, message), onDismiss, screen);
    task.start();
  }
}
