/*
 * Error callback for ContentFetch. It sends state 2, reports error 500 as code 254 and 406 as code
 * 256 (both with the url), reports any other error as code 258 with the number as text, and then
 * finishes the fetch.
 */
package unnamed;

final class FetchErrorListener implements ErrorCallback {
    private final ContentFetch fetch;
    private final String url;

    FetchErrorListener(ContentFetch fetch, String url) {
        this.fetch = fetch;
        this.url = url;
    }

    public final void onError(int error) {
        ContentFetch.updateStatus(this.fetch, 2);
        if (error == 500) {
            BaseRequest.fail(254, this.url);
        } else if (error == 406) {
            BaseRequest.fail(256, this.url);
        } else {
            BaseRequest.fail(258, Integer.toString(error));
        }
        this.fetch.finished = true;
    }
}
