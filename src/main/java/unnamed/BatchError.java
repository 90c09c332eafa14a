/*
 * Error callback for BatchRequest that reports code 260 together with the error, then marks the
 * request finished.
 */
package unnamed;

final class BatchError implements ErrorCallback {
    private final BatchRequest request;

    BatchError(BatchRequest request) {
        this.request = request;
    }

    public final void onError(int error) {
        BaseRequest.failCode(260, error);
        this.request.finished = true;
    }
}
