package unnamed;

/**
 * Told of the node identification (NID) updates of the Messaging Broker server:
 * a NID received and the NID invalidated.
 */
public interface Callback {

    /**
     * A NID was received.
     *
     * @param nid the node identification
     */
    void onError(String nid);

    /**
     * The NID received before is no longer valid.
     */
    void onFinished();
}
