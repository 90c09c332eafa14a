/*
 * Success callback for TextRequest; it marks the request finished.
 */
package unnamed;

final class TextSuccess implements Runnable {
    private final TextRequest request;

    TextSuccess(TextRequest request) {
        this.request = request;
    }

    public final void run() {
        this.request.finished = true;
    }
}
