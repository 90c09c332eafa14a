/*
 * Unchecked exception that wraps a cause together with the last stanza text, and reports both
 * through getMessage.
 */
package unnamed;

public class ConnectionException extends RuntimeException {

    private String stanza;

    private Throwable cause;

    public ConnectionException(Throwable cause, String stanza) {
        this.stanza = stanza;
        this.cause = cause;
    }

    /**
     * Built from the cause's string form and the stanza, either of which prints as null when
     * absent.
     */
    public String getMessage() {
        return new StringBuffer("Wrapping: ").append(this.cause)
                .append("\nFunRuntimeException last stanza: ").append(this.stanza).toString();
    }

    public final Throwable getWrappedThrowable() {
        return this.cause;
    }
}
