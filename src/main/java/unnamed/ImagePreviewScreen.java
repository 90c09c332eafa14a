/*
 * Shows one picture full screen, preferring a copy on disk and otherwise sending the UTF-8 URL to
 * the server with code 71. The constructor starts a spinner and checks for a local copy. If none
 * is found, it starts RecoveryTimeoutTask, and the picture arrives later through onFileChanged or
 * finish. The loading flag blocks keys and every command but back until dismissProgress clears it.
 * finish and the timeout task read and set failed and timedOut under the screen's lock, so at most
 * one of them reports an outcome.
 */
package unnamed;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;

public final class ImagePreviewScreen extends Screen implements ActionListener, CommandListener3 {

    private MenuCommand backCommand = new MenuCommand(LangResources.getString(166), MenuCommand.PRIORITY_14, 1);
    private MenuCommand saveCommand = new MenuCommand(LangResources.getString(167), MenuCommand.PRIORITY_12, 1);
    private ImageItem2 imageItem;
    private Screen display;
    private Spinner progressThread = null;
    private boolean loading = false;
    private String originalStamp;
    private String sourceUrl;
    private boolean localCopyFound = false;
    private boolean failed = false;
    private boolean timedOut = false;
    /**
     * Started only when no local copy was found; it waits and then reports a timeout.
     */
    private RecoveryTimeoutTask recoveryTask;
    private boolean fetchPending = false;
    /**
     * Path the picture is read from, and the file SaveImageTask copies.
     */
    private String localPath;

    public ImagePreviewScreen(Screen next, String url, boolean saveEnabled) {
        super(8421504);
        this.display = next;
        this.sourceUrl = url;
        this.imageItem = new ImageItem2(null, this);
        this.addComponent(this.imageItem);
        this.addItem(this.backCommand);
        if (saveEnabled) {
            this.addItem(this.saveCommand);
        }
        this.loading = true;
        this.progressThread = new Spinner(this, LangResources.getString(284), true);
        this.addListener(this.progressThread);
        this.progressThread.start();
        // Runs last, after loading is set and the spinner is running, because the recovery task
        // and incoming results both end the loading state.
        this.checkLocalCopy();
    }

    public final boolean handleCommand(MenuCommand cmd, Widget sender) {
        // The superclass still sees each command first; its result is returned only when no case
        // here applies.
        boolean handled = super.handleCommand(cmd, sender);
        if (cmd == this.backCommand) {
            ChatSessionManager.getInstance().setScreen(this.display);
            return true;
        }
        // While loading, every command other than back is swallowed.
        if (this.loading) return true;
        if (cmd == this.saveCommand) {
            this.saveImage();
            return true;
        }
        return handled;
    }

    private void saveImage() {
        // The busy dialog shows while SaveImageTask copies the file on its own thread.
        Dialogs.showBusy(LangResources.getString(509), (Runnable) null, this);
        SaveImageTask task = new SaveImageTask(this, "save image");
        task.start();
    }

    public final void keyPressed(int keyCode) {
        if (this.loading) return;
        super.keyPressed(keyCode);
    }

    public final void dismissProgress() {
        // The flag makes repeated calls harmless; only the first one stops and detaches the
        // spinner.
        if (this.loading) {
            this.loading = false;
            this.progressThread.stop();
            this.removeListener(this.progressThread);
            this.progressThread = null;
        }
    }

    public final synchronized void finish(boolean success) {
        this.dismissProgress();
        // Once a timeout has been reported, nothing more is shown.
        if (this.timedOut) return;
        // Set in both outcomes so the timeout task, which checks it under the same lock, stays
        // silent.
        this.failed = true;
        if (!success) {
            String msg = this.imageItem.errorText;
            Dialogs.showAlert(msg, -2, AlertType.ERROR, this.display);
        } else {
            this.requestLayout();
        }
    }

    private void checkLocalCopy() {
        ChatDatabase store = ChatSessionManager.getInstance().getStore();
        // The cached name at open time is kept so that checkForUpdate can tell whether it later
        // changed.
        this.originalStamp = store.findCachedName(this.sourceUrl, true);
        this.localPath = this.sourceUrl.startsWith("file:///") ? this.sourceUrl : store.fullSizePath(this.sourceUrl);
        FileConnection fc = null;
        try {
            fc = AppUtils.openFileConnection(this.localPath, 1);
            if (fc.exists()) {
                this.imageItem.loadImage(this.localPath);
                this.localCopyFound = true;
                ChatSessionManager.getInstance().getStatsCollector().requestIfStale(this.sourceUrl, fc.lastModified(), ChatSessionManager.getInstance().ownJid);
                // Returning here still runs the finally block, which closes the connection.
                return;
            }
        } catch (Exception e) {
            // Errors opening the file are logged and treated as if there were no local copy.
            AppUtils.logEntry(-4946113752016048108L, new Object[0]);
        } finally {
            AppUtils.closeConnection(fc);
        }
        // No usable local copy: request it now, or later once logged in
        if (ChatSessionManager.getInstance().getLoginStage() == 0) {
            byte[] data = AppUtils.encodeUtf8(this.sourceUrl, false);
            ChatSessionManager.getInstance().sendBytes(data, (byte) 71);
        } else {
            // Until login completes, the request is left to RecoveryTimeoutTask, which tries once
            // more after five seconds.
            this.fetchPending = true;
        }
        // The recovery task runs in both cases and ends the wait if nothing arrives.
        this.recoveryTask = new RecoveryTimeoutTask(this);
        this.recoveryTask.start();
    }

    public final void checkForUpdate() {
        ChatDatabase store = ChatSessionManager.getInstance().getStore();
        String lastStamp = store.findCachedName(this.sourceUrl, false);
        // If the cached name differs from the one read at open time, the URL is requested again.
        if (AppUtils.stringsDiffer(lastStamp, this.originalStamp)) {
            byte[] data = AppUtils.encodeUtf8(this.sourceUrl, false);
            ChatSessionManager.getInstance().sendBytes(data, (byte) 71);
        }
    }

    /** The picture has changed: shows the local copy anew. */
    public final void refresh() {
        this.onFileChanged(this.sourceUrl);
    }

    public final void onFileChanged(String url) {
        // Notifications for other URLs are ignored.
        if (!AppUtils.stringsDiffer(url, this.sourceUrl)) {
            this.localPath = ChatSessionManager.getInstance().getStore().fullSizePath(this.sourceUrl);
            try {
                if (AppUtils.fileExists(this.localPath)) {
                    // The first arrival loads the picture; later arrivals reload it in place.
                    if (!this.localCopyFound) {
                        AppUtils.logEntry(-6773983554939997176L, new Object[]{new StringBuffer().append(AppUtils.maskJid(this.sourceUrl)).toString()});
                        this.imageItem.loadImage(this.localPath);
                        this.localCopyFound = true;
                        return;
                    }
                    AppUtils.logEntry(9005504082581328917L, new Object[]{new StringBuffer().append(AppUtils.maskJid(this.sourceUrl)).toString()});
                    this.imageItem.reloadImage(this.localPath);
                    return;
                }
            } catch (Exception e) {
            }
            // A missing file or any error ends up here: the screen is marked failed, which also
            // keeps the timeout task silent, and an error alert is shown.
            this.failed = true;
            Dialogs.showAlert(LangResources.getString(335), -2, AlertType.ERROR, this.display);
            this.dismissProgress();
        }
    }

            /**
             * These static accessors let RecoveryTimeoutTask and SaveImageTask read the screen's
             * private state.
             */
            static boolean isFetchPending(ImagePreviewScreen obj) {
                return obj.fetchPending;
            }

            static String getSourceUrl(ImagePreviewScreen obj) {
                return obj.sourceUrl;
            }

            static Screen getDisplay(ImagePreviewScreen obj) {
                return obj.display;
            }

            static boolean hasFailed(ImagePreviewScreen obj) {
                return obj.failed;
            }

            /**
             * Sets timedOut to true whatever newVal holds; RecoveryTimeoutTask calls it while
             * holding the screen's lock.
             */
            static boolean setTimedOut(ImagePreviewScreen obj, boolean newVal) {
                return obj.timedOut = true;
            }

            static String getLocalPath(ImagePreviewScreen obj) {
                return obj.localPath;
            }
}
