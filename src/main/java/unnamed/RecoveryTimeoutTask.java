/*
 * Bounds how long ImagePreviewScreen waits for a fetched picture. If the request was deferred
 * because login had not completed, the task waits five seconds and then either reports an error or
 * sends the request. It then waits thirty seconds and reports a timeout unless the screen has
 * already settled.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;

final class RecoveryTimeoutTask extends SafeThread {

    private final ImagePreviewScreen owner;

    public RecoveryTimeoutTask(ImagePreviewScreen owner) {
        super("Full profile recovery timeout");
        this.owner = owner;
    }

    public final void execute() {
        if (ImagePreviewScreen.isFetchPending(this.owner)) {
            AppUtils.sleepMs(5000L);
            // Still not logged in after five seconds, so it gives up without the thirty-second
            // wait.
            if (ChatSessionManager.getInstance().getLoginStage() != 0) {
                Dialogs.showAlert(LangResources.getString(77), -2, AlertType.ERROR, ImagePreviewScreen.getDisplay(this.owner));
                this.owner.dismissProgress();
                return;
            }
            byte[] data = AppUtils.encodeUtf8(ImagePreviewScreen.getSourceUrl(this.owner), false);
            ChatSessionManager.getInstance().sendBytes(data, (byte) 71);
        }
        AppUtils.sleepMs(30000L);
        // This is the same lock finish uses, so either this task or finish reports, never both.
        synchronized (this.owner) {
            if (ImagePreviewScreen.hasFailed(this.owner)) return;
            ImagePreviewScreen.setTimedOut(this.owner, true);
        }
        Dialogs.showInfo(LangResources.getString(336), ImagePreviewScreen.getDisplay(this.owner));
        this.owner.dismissProgress();
    }
}
