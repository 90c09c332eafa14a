/*
 * Encodes fields in the protocol-buffer wire format onto an OutputStream. Each writer first emits
 * a varint tag from the field id and wire type: 0 for varint, 1 for eight little-endian bytes, 2
 * for length-prefixed. Null strings, byte arrays and messages write nothing, not even a tag.
 * Nested messages go through a lazily created child Output and are then copied out as bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Output {
    private ByteArrayOutputStream nestedBuffer;
    private Output nestedWriter;
    
    private OutputStream out;
    public Output(OutputStream aOut) {
        out = aOut;
    }
    // Writes the tag of the given fieldId.
    public final void writeInt32(int fieldId, int val) throws IOException {
        writeTag(fieldId, 0);
        // Negative values are sign-extended to a 64-bit varint, which is always ten bytes; for
        // example, -1 becomes nine 0xFF bytes and then 0x01.
        if (val >= 0)
            writeRawVarint32(val);
        else
            writeRawVarint64(val);
    }
    public final void writeInt64(int fieldId, long val) throws IOException {
        writeTag(fieldId, 0);
        writeRawVarint64(val);
    }
    public final void writeUInt32(int fieldId, int val) throws IOException {
        writeTag(fieldId, 0);
        // A negative int is treated as unsigned, so it takes five bytes.
        writeRawVarint32(val);
    }
    public final void writeDouble(int fieldId, double val) throws IOException {
        writeTag(fieldId, 1);
        writeRawLittleEndian64(Double.doubleToLongBits(val));
    }
    // Writes the tag of the given fieldId.
    public final void writeFixed64(int fieldId, long val) throws IOException {
        writeTag(fieldId, 1);
        writeRawLittleEndian64(val);
    }
    public final void writeBool(int fieldId, boolean val) throws IOException {
        writeTag(fieldId, 0);
        // Written as a raw byte, since 0 and 1 are already one-byte varints.
        out.write(val?1:0);
    }
    public final void writeString(int fieldId, String val) throws IOException {
        if (val == null) return;
        writeTag(fieldId, 2);
        byte[] bytes = AppUtils.encodeUtf8(val, true);
        writeRawVarint32(bytes.length);
        out.write(bytes);
    }
    public final void writeBytes(int fieldId, byte[] val) throws IOException {
        if (val == null) return;
        writeTag(fieldId, 2);
        writeRawVarint32(val.length);
        out.write(val);
    }
    public final void writeMessage(int fieldId, ByteStreamable val) throws IOException {
        if (val == null) return;
        if (nestedWriter == null) {
            nestedBuffer = new ByteArrayOutputStream();
            nestedWriter = new Output(nestedBuffer);
        }
        // The child and its buffer are reused across calls, and the reset below empties the buffer
        // for the next message. A deeper nested message uses the child's own child.
        val.writeTo(nestedWriter);
        writeBytes(fieldId, nestedBuffer.toByteArray());
        nestedBuffer.reset();
    }
    private void writeTag(int fieldNumber, int wireType) throws IOException {
        int tag = WireTags.makeTag(fieldNumber, wireType);
        writeRawVarint32(tag);
    }
    private void writeRawVarint32(int value) throws IOException {
        while (true) {
            // Writes seven bits per byte, low group first, with the high bit set on every byte but
            // the last; for example, 300 goes out as 0xAC then 0x02.
            if ((value & ~0x7F) == 0) {
                out.write(value);
                return;
            } else {
                out.write((value & 0x7F) | 0x80);
                // The shift is unsigned, so negative inputs still reach zero and end the loop.
                value >>>= 7;
            }
        }
    }
    private void writeRawVarint64(long value) throws IOException {
        while (true) {
            if ((value & ~0x7FL) == 0) {
                out.write((int)value);
                return;
            } else {
                out.write(((int)value & 0x7F) | 0x80);
                value >>>= 7;
            }
        }
    }
    private void writeRawLittleEndian64(long value) throws IOException {
        // Least significant byte first, always eight bytes.
        out.write(((int) value) & 0xFF);
        out.write(((int) (value >> 8)) & 0xFF);
        out.write(((int) (value >> 16)) & 0xFF);
        out.write(((int) (value >> 24)) & 0xFF);
        out.write(((int) (value >> 32)) & 0xFF);
        out.write(((int) (value >> 40)) & 0xFF);
        out.write(((int) (value >> 48)) & 0xFF);
        out.write(((int) (value >> 56)) & 0xFF);
    }
}
