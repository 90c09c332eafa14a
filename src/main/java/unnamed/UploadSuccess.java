/*
 * Success callback for FileUploadRequest. It logs the masked path, drops that path's chat and
 * marks the request finished.
 */
package unnamed;

final class UploadSuccess implements GroupListener2 {
    private final FileUploadRequest request;

    UploadSuccess(FileUploadRequest request) {
        this.request = request;
    }

    public final void onSuccess(String etag) {
        AppUtils.logEntry(-4020621585990755424L, new Object[]{new StringBuffer().append("").append(AppUtils.maskJid(this.request.path)).toString()});
        MainController.getInstance().dropChat(this.request.path);
        this.request.finished = true;
    }
}
