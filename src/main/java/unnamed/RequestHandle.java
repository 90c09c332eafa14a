package unnamed;

/**
 * Identifies a request made to the notification service, by the id the service gave it.
 */
public final class RequestHandle {

    public final String id;

    public RequestHandle(String id) {
        this.id = id;
    }

    public final String toString() {
        return id;
    }
}
