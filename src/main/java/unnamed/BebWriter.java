/*
 * Encodes elements in the same Conv-BEB layout BebReader decodes, appending to the public out
 * buffer. Each element is a 4-byte big-endian length, a type byte, a NUL-terminated name and then
 * the value, with multi-byte values big-endian. startStruct and endStruct must be paired:
 * typeStack holds one marker per open struct, and endStruct writes the zero length that closes the
 * group. lastType remembers the last thing written so endStruct can refuse a struct with no
 * members.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class BebWriter {
    public ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Vector typeStack = new Vector();
    private Vector pendingTypes = new Vector();
    /**
     * Holds -2 after a struct end, StructPtr right after a struct start, and otherwise the last
     * element's type.
     */
    private byte lastType = -1;

    public final void startStruct(String name) {
        checkType(BebElement.Typ_StructPtr);
        pushType((byte) -1);
        // A struct start has no value bytes: "ev" gives 1+2+1 = 4.
        writeInt(1 + name.length() + 1);
        writeByte(BebElement.Typ_StructPtr);
        writeCString(name);
        lastType = BebElement.Typ_StructPtr;
    }

    public final void endStruct() {
        // Throws IllegalStateException when no struct is open.
        popType((byte) -1);
        writeInt(0);
        // Checked after the end marker is written, so out already holds the marker when this
        // throws.
        if (lastType == BebElement.Typ_StructPtr) {
            lastType = -2;
            throw new IllegalStateException("[ConvBEBWriter.endStruct] empty structs not allowed");
        }
        // A struct end counts as a member for the enclosing struct, so that struct's endStruct
        // accepts it.
        lastType = -2;
    }

    public final void writeBoolean(String name, boolean value) {
        startElement(BebElement.Typ_Boolean, name);
        out.write((byte)(value ? 1 : 0));
    }
    
    public final void writeByte (int b){
        // Every type code this class writes lies in 0 to 16, so type bytes pass this check.
        if (b < 0 || b > 255) {
            throw new IllegalArgumentException("[ConvBEBWriter.writeByte] byte value out of bounds");
        }
        out.write((byte)(0xff & b));
    }

    private void writeChar(char c) {
        out.write((byte)(0xff & (c >> 8)));
        out.write((byte)(0xff & c));
    }

    public final void writeUShort(String name, int value) {
        startElement(BebElement.Typ_UShort, name);
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("[ConvBEBWriter.writeUShort] ushort value out of bounds");
        }
        writeChar((char)value);
    }

    public final void writeInt(int value) {
        out.write(0xff & (value >> 24));
        out.write(0xff & (value >> 16));
        out.write(0xff & (value >> 8));
        out.write(0xff & value);
    }

    public final void writeULong(String name, long value) {
        startElement(BebElement.Typ_ULong, name);
        // The cast keeps the low 32 bits, so 4294967295 is written as FF FF FF FF and getULong
        // reads it back unsigned.
        if (value < 0L || value > 0xffffffffL) {
            throw new IllegalArgumentException("[ConvBEBWriter.writeULong] ulong value out of bounds");
        }
        writeInt((int)value);
    }

    public final void writeCString(String s) {
        // Writes the low byte of each char, one byte per char, which is what name.length() in the
        // header lengths assumes.
        for (int i=0; i<s.length(); i++) {
            out.write((byte)s.charAt(i));
        }
        out.write(0);
    }

    public final void writeString(String name, String value) {
        if (value == null) {
            // null is written as an empty string, giving valueLength 1 for just the NUL.
            value = new String();
        }
        writeElementHeader(BebElement.Typ_CString,
                     name,
                     value.length() + 1);
        writeCString(value);
    }

    public final void writeUtf8String(String name, String value) {
        try {
        if (value == null) {
            value = new String();
        }
        // The header length uses the encoded byte count: "é" is two bytes, so valueLength is 3.
        // The element is tagged CString, and BebReader decodes it as UTF-8 only when useUtf8 is
        // set.
        byte[] data = value.getBytes("UTF-8");
        writeElementHeader(BebElement.Typ_CString, name, data.length+1);
        out.write(data);
        out.write(0);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void writeUtf16Chars(String s) {
        for (int i=0; i<s.length(); i++) {
            writeChar(s.charAt(i));
        }
        writeChar('\0');
    }
    
    public final void writeUtf16String(String name, String value) {
        if (value == null) {
            value = new String();
        }
        writeElementHeader(BebElement.Typ_UTF16Z,
                     name,
                     (value.length() << 1) + 2);
        writeUtf16Chars(value);
    }

    public final void writeAsciiString(String name, String value) {
        if (value == null) {
            value = new String();
        }
        writeElementHeader(BebElement.Typ_ASCII_Str,
                     name,
                     value.length() + 1);
        writeCString(value);
    }

    /**
     * Writes only the header for a fixed-width type, so the caller must write the value bytes
     * next. Types not listed get valueLength 0.
     */
    public final void startElement(byte type, String name) {
        int valueLength;
        switch (type) {
            case BebElement.Typ_Boolean:
            case BebElement.Typ_UByte:
            case BebElement.Typ_Byte:
                valueLength = 1;
            break;
            case BebElement.Typ_WChar:
            case BebElement.Typ_UShort:
            case BebElement.Typ_Short:
                valueLength = 2;
            break;
            case BebElement.Typ_Float:
            case BebElement.Typ_ULong:
            case BebElement.Typ_Int:
                valueLength = 4;
            break;
            case BebElement.Typ_LongValue:
                valueLength = 8;
            break;
            default:
                valueLength = 0;
        }
        writeElementHeader(type, name, valueLength);
    }

    private final void writeElementHeader(byte type,
                        String name,
                        int valueLength) {
        // Any element written after startStruct changes lastType, which lets endStruct accept the
        // struct.
        lastType = type;
        checkType(type);
        // Example: ULong "n" gives 1+1+1+4 = 7.
        writeInt(1 + name.length() + 1 + valueLength);
        writeByte(type);
        writeCString(name);
    }

    public final void checkType(byte type) {
        // -1 means no expected type, so any type passes; otherwise a different type throws
        // IllegalStateException.
        if (currentType() != -1) {
            if (type != currentType()) {
                throw new IllegalStateException();
            }
        }
    }

    public final void pushType(byte expectedType) {
        typeStack.addElement(new Byte(expectedType));
    }

    /**
     * Only the innermost marker can be popped, and it must equal type; startStruct and endStruct
     * both use -1.
     */
    public final void popType(byte type) {
        int end = typeStack.size();
        if ( (end == 0) || (((Byte)typeStack.elementAt(end-1)).byteValue() != type) ) {
            throw new IllegalStateException();
        }
        typeStack.removeElementAt(end-1);
    }


    private final byte currentType() {
        int end = pendingTypes.size();
        if (end == 0) {
            return -1;
        } else {
            return ((Byte)typeStack.elementAt(end-1)).byteValue();
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is erased and checks nothing at run time; the returned type only lets callers
        // write throw.
        throw (T) t;
    }
}
