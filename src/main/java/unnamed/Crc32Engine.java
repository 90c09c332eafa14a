package unnamed;

/**
 * CRC-32 (ISO 3309, the polynomial of PNG chunks and zip).
 */
public final class Crc32Engine {

    private static int[] table;

    private int crc = 0xFFFFFFFF;

    private static synchronized int[] getTable() {
        if (table == null) {
            int[] t = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                t[n] = c;
            }
            table = t;
        }
        return table;
    }

    public final void update(byte[] buf, int off, int len) {
        int[] t = getTable();
        int c = this.crc;
        for (int i = off; i < off + len; i++) {
            c = t[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
        }
        this.crc = c;
    }

    public final long getValue() {
        return (this.crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
    }
}
