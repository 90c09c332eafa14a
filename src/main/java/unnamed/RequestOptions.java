package unnamed;

/**
 * Options of a request made for the web client: the id to send it with, and the value
 * of its web attribute.
 */
public final class RequestOptions {

    public final String id;
    public final String webValue;

    public RequestOptions(String id, String webValue) {
        this.id = id;
        this.webValue = webValue;
    }
}
