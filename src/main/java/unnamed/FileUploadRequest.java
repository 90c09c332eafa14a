/*
 * Request that re-sends a stored picture for a path. It opens the full-size file and the
 * profile-picture file that the store names for that path, passes both streams and sizes to
 * setPicture, and closes all four handles in finally. UploadSuccess drops the path's chat.
 * UploadError queues a FileSaveRequest for the same path, reaching the store through getStore.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

public final class FileUploadRequest extends BaseRequest {
    private final ChatDatabase store;

    String path;

    public FileUploadRequest(String path, ChatDatabase store) {
        this.path = path;
        this.store = store;
    }

    public final void execute(StanzaProcessor sp) throws java.io.IOException {
        // With no processor, it returns without opening files or creating callbacks.
        if (sp == null) {
            return;
        }
        FileConnection mediaConnection = null;
        InputStream mediaStream = null;
        FileConnection thumbConnection = null;
        InputStream thumbStream = null;
        try {
            String mediaPath;
            // A failure opening or sizing either file leaves execute as an exception, after
            // finally has closed whatever was already opened.
            int mediaSize = (int) (mediaConnection = AppUtils.openFileConnection(mediaPath = this.store.fullSizePath(this.path), 1)).fileSize();
            mediaStream = mediaConnection.openInputStream();
            String thumbPath;
            int thumbSize = (int) (thumbConnection = AppUtils.openFileConnection(thumbPath = this.store.profPicPath(this.path), 1)).fileSize();
            thumbStream = thumbConnection.openInputStream();
            AppUtils.logEntry(-3719626123475516796L, new Object[]{new StringBuffer().append("").append(mediaPath).toString(), new StringBuffer().append("").append(mediaSize).toString(), new StringBuffer().append("").append(thumbPath).toString(), new StringBuffer().append("").append(thumbSize).toString()});
            // In this call the thumbnail stream and size are passed before the media stream and
            // size.
            sp.setPicture(this.path, thumbStream, thumbSize, mediaStream, mediaSize, new UploadSuccess(this), new UploadError(this), null);
        } finally {
            AppUtils.closeInput(mediaStream);
            AppUtils.closeConnection(mediaConnection);
            AppUtils.closeInput(thumbStream);
            AppUtils.closeConnection(thumbConnection);
        }
    }

    static ChatDatabase getStore(FileUploadRequest request) {
        return request.store;
    }
}
