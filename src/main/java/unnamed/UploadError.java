/*
 * Error callback for FileUploadRequest. It logs the error, queues a FileSaveRequest for a new
 * contact holding only the path, and finishes the failed request. The new contact has no media
 * path, so that save runs as noRemote.
 */
package unnamed;

final class UploadError implements ErrorCallback {
    private final FileUploadRequest request;

    UploadError(FileUploadRequest request) {
        this.request = request;
    }

    public final void onError(int error) {
        AppUtils.logEntry(-3164128754266769074L, new Object[]{new StringBuffer().append("").append(error).toString()});
        Contact2 contact = new Contact2();
        contact.path = this.request.path;
        FileSaveRequest saveRequest = new FileSaveRequest(contact, FileUploadRequest.getStore(this.request));
        MainController.getInstance().enqueueRequest(saveRequest);
        this.request.finished = true;
    }
}
