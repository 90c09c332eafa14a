package unnamed;

/**
 * The 3-byte header of a frame of the binary stanza stream: the frame's flags in the
 * high 4 bits, then its length in 20 bits.
 */
public final class FrameHeader {

    /** Bit of a frame that holds part of a stanza; an empty one ends the stanza. */
    public static final int PART = 1;
    /** Bit of a frame that starts with a 2-byte sequence number. */
    public static final int SEQUENCE = 2;
    /** Bit of a compressed frame. */
    public static final int COMPRESSED = 4;
    /** Bit of a frame that ends with a 4-byte MAC. */
    public static final int MAC = 8;

    public static final int LENGTH = 3;

    private FrameHeader() {
    }

    public static void write(byte[] data, int offset, int flags, int length) {
        data[offset] = (byte) (flags << 4 | (length & 0xF0000) >> 16);
        data[offset + 1] = (byte) (length >> 8 & 0xFF);
        data[offset + 2] = (byte) (length & 0xFF);
    }

    public static int flags(byte[] header) {
        return (header[0] & 0xF0) >> 4;
    }

    public static int length(byte[] header) {
        return (header[0] & 0x0F) << 16 | (header[1] & 0xFF) << 8 | header[2] & 0xFF;
    }
}
