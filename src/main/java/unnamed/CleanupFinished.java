/*
 * Completion callback passed to the store's full-picture fetch; on completion it deletes the
 * temporary file of the save request's contact.
 */
package unnamed;

final class CleanupFinished implements DoneCallback {
    private final FileSaveRequest request;

    CleanupFinished(FileSaveRequest request) {
        this.request = request;
    }

    public final void onComplete() {
        AppUtils.deleteFile(this.request.contact.tempPath);
    }
}
