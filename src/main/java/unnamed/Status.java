package unnamed;

/**
 * How a media transfer of a message is going, as the background MIDlet tells
 * the screens (see {@link MessageCodec#statusToBytes(Status)}): its progress,
 * an error code, its priority, or a step given by type.
 */
public final class Status {

    /** The message whose media it is. */
    public MessageKey key;

    /** The step reached (15: the upload has started). */
    public int type;

    /** Error code, 0 if none. */
    public int code;

    /** Progress in percent. */
    public int progress;

    /** Priority of the transfer. */
    public int priority;
}
