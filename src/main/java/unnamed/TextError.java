/*
 * Error callback for TextRequest. Error 406 reports code 256 with the new subject, any other error
 * reports code 262 with the error, and both then finish the request.
 */
package unnamed;

final class TextError implements ErrorCallback {
    private final TextRequest request;

    TextError(TextRequest request) {
        this.request = request;
    }

    public final void onError(int error) {
        if (error == 406) {
            BaseRequest.fail(256, this.request.value);
        } else {
            BaseRequest.failCode(262, error);
        }
        this.request.finished = true;
    }
}
