package unnamed;

/**
 * Takes the packets that arrive over the link between the two MIDlets.
 */
public interface ConnectionCallback {

    /** Handles one packet: its type and its payload. */
    void dispatchPacket(byte[] data, byte type);
}
