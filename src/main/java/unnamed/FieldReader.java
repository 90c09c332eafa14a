package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads the fields that Output writes (protocol buffers wire format). */
public final class FieldReader {
    private InputStream in;

    public FieldReader(InputStream aIn) {
        in = aIn;
    }

    /** Reads the next field's tag; 0 at the end of the input. */
    public final int readTag() throws IOException {
        int b = in.read();
        if (b == -1) {
            return 0;
        }
        return readRawVarint32(b);
    }

    public final String readString() throws IOException {
        return AppUtils.decodeUtf8(readBytes(), true);
    }

    public final byte[] readBytes() throws IOException {
        int length = readRawVarint32(readRawByte());
        if (length < 0) {
            throw new IOException("negative field length");
        }
        byte[] bytes = new byte[length];
        int pos = 0;
        while (pos < length) {
            int n = in.read(bytes, pos, length - pos);
            if (n < 0) {
                throw new EOFException();
            }
            pos += n;
        }
        return bytes;
    }

    public final long readInt64() throws IOException {
        return readRawVarint64();
    }

    public final int readUInt32() throws IOException {
        return readRawVarint32(readRawByte());
    }

    /** Reads a double field (8 bytes, little-endian). */
    public final double readDouble() throws IOException {
        long bits = 0L;
        for (int i = 0; i < 8; i++) {
            bits |= (long) readRawByte() << (8 * i);
        }
        return Double.longBitsToDouble(bits);
    }

    public final boolean readBool() throws IOException {
        return readRawVarint32(readRawByte()) != 0;
    }

    /** Reads a length-delimited field into msg. */
    public final void readMessage(ByteStreamable msg) throws IOException {
        msg.readFrom(new FieldReader(new ByteArrayInputStream(readBytes())));
    }

    /** Skips the value of the field whose tag was just read. */
    public final void skipField(int tag) throws IOException {
        switch (WireTags.getWireType(tag)) {
            case 0:
                readRawVarint64();
                break;
            case 1:
                skipRaw(8);
                break;
            case 2:
                readBytes();
                break;
            case 5:
                skipRaw(4);
                break;
            default:
                throw new IOException("invalid wire type " + WireTags.getWireType(tag));
        }
    }

    private int readRawByte() throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }

    private void skipRaw(int count) throws IOException {
        while (count-- > 0) {
            readRawByte();
        }
    }

    // A 32 bit varint starting with the byte b; longer encodings of negative
    // numbers are read to their end.
    private int readRawVarint32(int b) throws IOException {
        int result = b & 0x7F;
        int shift = 7;
        while ((b & 0x80) != 0) {
            if (shift >= 64) {
                throw new IOException("malformed varint");
            }
            b = readRawByte();
            if (shift < 32) {
                result |= (b & 0x7F) << shift;
            }
            shift += 7;
        }
        return result;
    }

    private long readRawVarint64() throws IOException {
        long result = 0;
        int shift = 0;
        while (shift < 64) {
            int b = readRawByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
            shift += 7;
        }
        throw new IOException("malformed varint");
    }
}
