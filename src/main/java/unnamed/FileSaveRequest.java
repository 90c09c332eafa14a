/*
 * Request that sends a contact's picture files through the stanza processor's setPicture. execute
 * opens the thumbnail and media files, passes their streams and sizes, and closes the handles in
 * finally. UploadStepSuccess and UploadStepError receive the result. Without a processor, the
 * request is either parked as the controller's pendingSave or failed, depending on one retry bit.
 * After a successful upload, refresh (reached through refreshItem) asks the store for the full
 * picture, and CleanupFinished then deletes the temporary file.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

public final class FileSaveRequest extends BaseRequest {
    Contact2 contact;
    private boolean noRemote;
    private RequestOptions options;
    private final ChatDatabase store;

    public FileSaveRequest(Contact2 thumbnail, ChatDatabase store) {
        this(thumbnail, store, null);
    }

    private FileSaveRequest(Contact2 thumbnail, ChatDatabase store, RequestOptions options) {
        this.contact = thumbnail;
        AppUtils.logEntry(7376622806048102648L, new Object[]{(new StringBuffer().append("")).append(AppUtils.maskJid(this.contact.path)).toString(), (new StringBuffer().append("")).append(this.contact.thumbPath).toString(), (new StringBuffer().append("")).append(this.contact.mediaPath).toString(), (new StringBuffer().append("")).append(this.contact.tempPath).toString()});
        // noRemote is true when no media path is set. Such a request passes the path check and
        // skips refresh.
        this.noRemote = this.contact.mediaPath == null;
        // options stays null whatever is given, so setPicture always receives null options.
        this.options = null;
        this.store = store;
    }

    public final void execute(StanzaProcessor sp) throws java.io.IOException {
        long now = System.currentTimeMillis();
        if (sp == null) {
            // With bit 16 of the retry count clear, the request waits as pendingSave. An earlier
            // pending save first causes the own jid's chat to be dropped. With the bit set, it
            // fails with 172 and drops the contact's chat.
            if ((ConnectionManager.getInstance().retryCount & 16) == 0) {
                if (MainController.getInstance().pendingSave != null) {
                    MainController.getInstance().dropChat(MainController.getInstance().ownJid);
                }
                MainController.getInstance().pendingSave = this;
                return;
            }
            BaseRequest.fail(172, null);
            MainController.getInstance().dropChat(this.contact.path);
        } else if (Checks.check(5751759139580941041L, new Object[0], this.noRemote || (this.contact.thumbPath != null && this.contact.mediaPath != null))) {
            FileConnection thumbFile = null;
            InputStream thumbIn = null;
            FileConnection imageFile = null;
            InputStream imageIn = null;
            try {
                // A missing path leaves its length 0 and its stream null, and setPicture receives
                // them that way.
                int thumbLength = 0;
                if (this.contact.thumbPath != null) {
                    thumbFile = AppUtils.openFileConnection(this.contact.thumbPath, 1);
                    int thumbLength2 = (int) thumbFile.fileSize();
                    thumbIn = thumbFile.openInputStream();
                    thumbLength = thumbLength2;
                }
                int imageLength = 0;
                if (this.contact.mediaPath != null) {
                    imageFile = AppUtils.openFileConnection(this.contact.mediaPath, 1);
                    imageLength = (int) imageFile.fileSize();
                    imageIn = imageFile.openInputStream();
                }
                // The streams are closed in finally as soon as setPicture returns, so any reading
                // of them must happen inside that call.
                sp.setPicture(this.contact.path, imageIn, imageLength, thumbIn, thumbLength, new UploadStepSuccess(this), new UploadStepError(this), this.options);
            } finally {
                AppUtils.closeInput(thumbIn);
                AppUtils.closeConnection(thumbFile);
                AppUtils.closeInput(imageIn);
                AppUtils.closeConnection(imageFile);
            }
        } else {
            // Reached when media exists without a thumbnail, or when the check rejects. It reports
            // 329 and drops the contact's chat.
            BaseRequest.fail(329, "");
            MainController.getInstance().dropChat(this.contact.path);
        }
    }

    private void refresh() {
        // Without remote media there is nothing to fetch, so the cleanup callback is never queued.
        if (this.noRemote) {
            return;
        }
        String path = contact.path;
        String mediaUrl = contact.mediaPath;
        CleanupFinished cleanupFinished = new CleanupFinished(this);
        store.fetchFullProfilePic(path, mediaUrl, cleanupFinished);
    }

    static void refreshItem(FileSaveRequest request) {
        request.refresh();
    }

    static ChatDatabase getStore(FileSaveRequest request) {
        return request.store;
    }

}
