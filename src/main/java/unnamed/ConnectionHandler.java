package unnamed;

/**
 * Authenticates the frames of a logged-in connection: the frames written get a MAC
 * computed with the output key, those read are checked with the input key.
 */
public interface ConnectionHandler {

    /** Adds bytes of the frame being written to its MAC. */
    void updateMac(byte[] data, int offset, int length);

    /** The MAC of the frame written since the last call; the first 4 bytes go on the wire. */
    byte[] getMac();

    /** Checks the 4-byte MAC at macOffset of a frame read, over length bytes at offset. */
    boolean verifyMac(byte[] data, int offset, int length, byte[] mac, int macOffset);
}
