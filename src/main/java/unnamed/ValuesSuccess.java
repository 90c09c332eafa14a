/*
 * Success callback for ValuesRequest; it marks the request finished.
 */
package unnamed;

final class ValuesSuccess implements Runnable {
    private final ValuesRequest request;

    ValuesSuccess(ValuesRequest request) {
        this.request = request;
    }

    public final void run() {
        this.request.finished = true;
    }
}
