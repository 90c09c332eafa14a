/*
 * Success callback for PairRequest's promote call; it marks the request finished.
 */
package unnamed;

final class PairSuccess implements Runnable {
    private final PairRequest request;

    PairSuccess(PairRequest request) {
        this.request = request;
    }

    public final void run() {
        this.request.finished = true;
    }
}
