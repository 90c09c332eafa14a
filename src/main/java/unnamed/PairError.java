/*
 * Error callback for PairRequest's promote call. It reports code 708 with the error and marks the
 * request finished.
 */
package unnamed;

final class PairError implements ErrorCallback {
    private final PairRequest request;

    PairError(PairRequest request) {
        this.request = request;
    }

    public final void onError(int error) {
        BaseRequest.failCode(708, error);
        this.request.finished = true;
    }
}
