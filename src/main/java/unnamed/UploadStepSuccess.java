/*
 * Success callback for FileSaveRequest. It gives the store the contact path, the returned etag and
 * the thumbnail path, with UploadFinished to run afterwards, then drops the contact's chat and
 * finishes the request. getRequest lets UploadFinished reach the request.
 */
package unnamed;

final class UploadStepSuccess implements GroupListener2 {
    private final FileSaveRequest request;

    UploadStepSuccess(FileSaveRequest request) {
        this.request = request;
    }

    public final void onSuccess(String etag) {
        FileSaveRequest.getStore(this.request).setProfilePicForContact(this.request.contact.path, etag, this.request.contact.thumbPath, new UploadFinished(this));
        MainController.getInstance().dropChat(this.request.contact.path);
        this.request.finished = true;
    }

    static FileSaveRequest getRequest(UploadStepSuccess step) {
        return step.request;
    }
}
