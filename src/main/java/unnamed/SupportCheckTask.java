package unnamed;

/**
 * Checks the server status for the support screen: waits until the
 * background MIDlet is logged in with a live connection, then takes the
 * spinner away. If the timeout check ({@link SendTimeoutTask}) came first,
 * it does nothing.
 */
final class SupportCheckTask extends SafeThread {
  private final SupportScreen owner;

  SupportCheckTask(SupportScreen owner) {
    super("cs server status check");
    this.owner = owner;
  }

  public final void execute() {
    ChatSessionManager manager = ChatSessionManager.getInstance();
    while (manager.getLoginStage() == 0 || SupportScreen.isConnectionStale()) {
      if (SupportScreen.isSendPending(this.owner)) {
        return;
      }
      AppUtils.sleepMs(500L);
    }
    synchronized (this.owner) {
      if (SupportScreen.isSendPending(this.owner)) {
        return;
      }
      SupportScreen.setAttempted(this.owner, true);
    }
    SupportScreen.removeSpinnerOf(this.owner, false);
  }
}
