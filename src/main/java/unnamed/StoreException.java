/*
 * Checked exception with an optional message; the no-argument constructor passes null.
 */
package unnamed;

public final class StoreException extends Exception {
    public StoreException() {
        this(null);
    }

    public StoreException(String message) {
        super(message);
    }
}
