package unnamed;

/**
 * Runnable that cancels the SMS sender first and then shows the target screen.
 */
final class ScreenSwitchTask implements Runnable {
  // Task to stop when switching screens.
  private final SmsSender task;
  // Screen to activate.
  private final Screen target;
  private final SupportModule owner;

  ScreenSwitchTask(SupportModule argRef, SmsSender sender, Screen screen) {
    this.owner = argRef;
    this.task = sender;
    this.target = screen;
  }

  public final void run() {
    task.cancel();
    // Switch to target screen.
    ChatSessionManager.getInstance().setScreenInternal(target, true);
  }
}
