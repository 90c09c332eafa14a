/*
 * Serializes an index entry as a fixed 64-byte record: a UTF key, one byte of four flags (bits
 * 0x01 marked, 0x02 shared, 0x04 pinned, 0x08 locked), the block offset as a long, then padding.
 * readRecord and writeRecord use the same layout, so records can be located at multiples of 64
 * bytes. The length field is not stored, so read records have length -1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IndexRecord {

    public String key;
    public boolean marked;
    public boolean shared;
    public boolean pinned;
    public boolean locked;
    public long offset;
    public long length = -1;

    public final String toString() {
        return super.toString() + '[' + key + ',' + marked + '@' + offset + '+' + length + ']';
    }

    public IndexRecord() {}

    /**
     * marked comes from the key's fromMe flag; pinned and locked start false.
     */
    public IndexRecord(Message m, long blockOffset) {
        this.key = m.key.id;
        this.marked = m.key.fromMe;
        this.shared = m.shared;
        this.offset = blockOffset;
    }

    public static IndexRecord readRecord(DataInputStream dis) {
        try {
            IndexRecord ir = new IndexRecord();

            ir.key = dis.readUTF();

            int flags = dis.readByte() & 0xFF;
            ir.marked = (flags & 0x01) != 0;
            ir.shared = (flags & 0x02) != 0;
            ir.pinned = (flags & 0x04) != 0;
            ir.locked = (flags & 0x08) != 0;

            ir.offset = dis.readLong();

            // Assumes the key occupies key.length() bytes after the 2-byte length prefix. Example:
            // key "abc" gives 2 + 3 + 1 + 8 = 14, so 50 bytes are skipped.
            int totalBytesRead = 2 + ir.key.length() + 1 + 8;
            AppUtils.skipFully((InputStream) dis, (long) (64 - totalBytesRead));
            return ir;
        } catch (Throwable t) {
            // Any failure, including a checked IOException, leaves this method unchanged through
            // rethrow, though none is declared.
            throw rethrow(t);
        }
    }

    public static void writeRecord(IndexRecord ir, DataOutputStream dos) throws IOException {
        int bytesWritten = 0;

        bytesWritten = 2 + ir.key.length() + 1 + 8; // account for UTF string overhead
        // The size check comes before any write, so an oversized key leaves the stream untouched.
        // Example: a 53-character key gives exactly 64 bytes; 54 characters give 65 and throw.
        if (bytesWritten > 64) {
            throw new IllegalStateException("index record too large! id was " + ir.key);
        }

        dos.writeUTF(ir.key);

        int flags = 0;
        if (ir.marked) {
            flags |= 0x01;
        }
        if (ir.shared) {
            flags |= 0x02;
        }
        if (ir.pinned) {
            flags |= 0x04;
        }
        if (ir.locked) {
            flags |= 0x08;
        }
        dos.writeByte(flags);

        dos.writeLong(ir.offset);

        // pad the record to 64 bytes
        if (bytesWritten < 64) {
            int bytesRemaining = 64 - bytesWritten;
            for (int i = 0; i < bytesRemaining; i++) {
                dos.writeByte(0xF8);
            }
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception propagates as is; the
        // return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
