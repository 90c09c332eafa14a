package unnamed;

/**
 * Told of the result of a request that succeeded: the id, jid, tag or text
 * that the server answered with (null when it gave none).
 */
public interface GroupListener2 {
    void onSuccess(String result);
}
