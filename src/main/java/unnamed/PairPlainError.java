/*
 * Error callback for PairRequest's demote call. It reports code 708 with the error and marks the
 * request finished.
 */
package unnamed;

final class PairPlainError implements ErrorCallback {
    private final PairRequest request;

    PairPlainError(PairRequest request) {
        this.request = request;
    }

    public final void onError(int error) {
        BaseRequest.failCode(708, error);
        this.request.finished = true;
    }
}
