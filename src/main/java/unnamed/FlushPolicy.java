package unnamed;

/**
 * Used for determining whether to flush the buffer after a message has been framed.
 *
 */
public interface FlushPolicy {

    /**
     * Determine whether the specified writer should be flushed or not.
     *
     * @param conn     Writer to decide for
     * @param seenSize Amount of data in the buffer so far.
     * @return true if the buffer should be flushed.
     */
    boolean shouldFlush(WbxmlWriter conn, int seenSize);
}
