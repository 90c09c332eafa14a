/*
 * Packs a field number above a three-bit wire type into one tag and masks it out again; makeTag(3,
 * 2) is 3 << 3 | 2 = 26.
 */
package unnamed;

public final class WireTags {
    private static int TAG_FIELD2_VARINT = makeTag(2, 0);
    private static int TAG_FIELD3_BYTES;

    static {
        TAG_FIELD3_BYTES = makeTag(3, 2);
    }

    public static int getWireType(int tag) {
        return tag & 7;
    }

    public static int makeTag(int fieldNumber, int wireType) {
        return (fieldNumber << 3) | wireType;
    }
}
