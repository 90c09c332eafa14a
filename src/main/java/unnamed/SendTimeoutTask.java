/*
 * Waits 30 seconds on a background thread. If the status check has not yet been marked as
 * attempted, it marks a send as pending, then opens the connection help link when the connection
 * is stale and otherwise removes the status spinner.
 */
package unnamed;

final class SendTimeoutTask extends SafeThread {
  private final SupportScreen owner;

  SendTimeoutTask(SupportScreen owner, String name) {
    super(name);
    this.owner = owner;
  }

  public final void execute() {
    AppUtils.sleepMs(30000L);
    synchronized (this.owner) {
      if (!SupportScreen.isAttempted(this.owner)) {
        SupportScreen.setSendPending(this.owner, true);
      }
    }

    if (SupportScreen.isSendPending(this.owner)) {
      AppUtils.logEntry(5600666488105154729L, new Object[0]);
      if (SupportScreen.isConnectionStale()) {
        SupportScreen.openSupportLink(false, true, this.owner.parent);
      } else {
        SupportScreen.removeSpinnerOf(this.owner, false);
      }
    }

  }
}
