/*
 * Error callback for ValuesRequest. It reports code 261 with the error and marks the request
 * finished.
 */
package unnamed;

final class ValuesError implements ErrorCallback {
    private final ValuesRequest request;

    ValuesError(ValuesRequest request) {
        this.request = request;
    }

    public final void onError(int error) {
        BaseRequest.failCode(261, error);
        this.request.finished = true;
    }
}
