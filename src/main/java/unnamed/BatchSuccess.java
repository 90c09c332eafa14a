/*
 * Success callback that marks its BatchRequest finished once leaving the groups succeeds.
 */
package unnamed;

final class BatchSuccess implements Runnable {
    private final BatchRequest request;

    BatchSuccess(BatchRequest request) {
        this.request = request;
    }

    public final void run() {
        this.request.finished = true;
    }
}
