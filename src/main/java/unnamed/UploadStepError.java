/*
 * Error callback for FileSaveRequest. After logging, an error above 500 reports 334, 406 reports
 * 329, -1 reports 172, and any other error, 500 included, reports 327 with the code. It then
 * deletes the temporary file, drops the contact's chat and finishes the request.
 */
package unnamed;

final class UploadStepError implements ErrorCallback {
    private final FileSaveRequest request;

    UploadStepError(FileSaveRequest request) {
        this.request = request;
    }

    public final void onError(int error) {
        AppUtils.logEntry(-1095594118322514510L, new Object[]{(new StringBuffer().append("")).append(error).toString()});
        if (error > 500) {
            BaseRequest.fail(334, "");
        } else if (error == 406) {
            BaseRequest.fail(329, "");
        } else if (error == -1) {
            BaseRequest.fail(172, "");
        } else {
            BaseRequest.failCode(327, error);
        }
        AppUtils.deleteFile(this.request.contact.tempPath);
        MainController.getInstance().dropChat(this.request.contact.path);
        this.request.finished = true;
    }
}
