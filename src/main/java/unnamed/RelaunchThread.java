/*
 * A background thread started by NotifySession.resumeAfterInstall that asks MainController to
 * launch the foreground with no arguments.
 */
package unnamed;

final class RelaunchThread extends SafeThread {
    private final NotifySession owner;

    RelaunchThread(NotifySession owner, String threadId) {
        super(threadId);
        this.owner = owner;
    }

    // wait three seconds, then relaunch the foreground
    public final void execute() {
        AppUtils.log(-4661748172965537077L, new Object[0]);
        AppUtils.sleep(3000L);
        MainController.getInstance().launchFG(null, null);
    }
}
