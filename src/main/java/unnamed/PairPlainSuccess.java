/*
 * Success callback for PairRequest's demote call; it marks the request finished.
 */
package unnamed;

final class PairPlainSuccess implements Runnable {
    private final PairRequest request;

    PairPlainSuccess(PairRequest request) {
        this.request = request;
    }

    public final void run() {
        this.request.finished = true;
    }
}
