package unnamed;

/**
 * A request that runs over the chat connection once the connection is there; it tells
 * the user if it fails.
 */
public abstract class BaseRequest {

    /** Set once the request has its answer, or has failed. */
    public boolean finished = false;

    /**
     * Sends the request.
     * @param sp the chat connection, or null if there is none
     */
    protected abstract void execute(StanzaProcessor sp) throws java.io.IOException;

    /** Gives up the request; by default there is nothing to undo. */
    public void cancel() {
    }

    /** Tells the user that a request failed, with the message of the given id. */
    public static void fail(int message, String detail) {
        MainController.getInstance().showError(message, detail);
    }

    /** Tells the user that a request failed, with the message of the given id and the error code. */
    public static void failCode(int message, int error) {
        fail(message, Integer.toString(error));
    }
}
