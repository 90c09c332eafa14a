package unnamed;

final class CleanupFinished implements DoneCallback {
    private final FileSaveRequest request;

    CleanupFinished(FileSaveRequest request) {
        this.request = request;
    }

    public final void onFinish() {
        AppUtils.deleteFile(this.request.contact.tempPath);
    }
}
