/*
 * Completion callback after the store records a new picture. It marks the contact's upload state
 * true with the current time and refreshes the save request. For the user's own jid it also stores
 * true under key 32, where any failure is only logged.
 */
package unnamed;

final class UploadFinished implements DoneCallback {
    private final UploadStepSuccess request;

    UploadFinished(UploadStepSuccess request) {
        this.request = request;
    }

    public final void onComplete() {
        MainController.getInstance().setUploadState(UploadStepSuccess.getRequest(this.request).contact.path, true, System.currentTimeMillis());
        FileSaveRequest.refreshItem(UploadStepSuccess.getRequest(this.request));
        if (UploadStepSuccess.getRequest(this.request).contact.path.equals(MainController.getInstance().ownJid)) {
            try {
                PrivacyStore.putBoolean(32, true);
            } catch (Throwable th) {
                AppUtils.logEntry(-2942667241078341122L, new Object[0]);
            }
        }
    }
}
