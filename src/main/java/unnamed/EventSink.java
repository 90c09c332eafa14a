package unnamed;

/**
 * What a connection needs from its owner while it logs in.
 */
public interface EventSink {

    /**
     * Makes the handler that authenticates the frames of a connection once it has logged in.
     * @param input key for the frames read
     * @param output key for the frames written
     * @return null if the keys cannot be used
     */
    ConnectionHandler createHandshake(byte[] input, byte[] output);
}
