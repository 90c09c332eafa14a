/*
 * Cancellation query passed into ChatDatabase calls such as putMessage and sendBroadcast.
 */
package unnamed;

public interface Cancelable {
    boolean isCancelled();
}
