/*
 * Decodes a Conv-BEB byte array one element at a time. Each element is a 4-byte big-endian length,
 * a type byte, a NUL-terminated name and then the value, and a length of zero closes the innermost
 * group opened by a struct, data buffer or array. The reader keeps a position in the data, a stack
 * of open group names, and one BebElement that every read overwrites; repeatElement pushes that
 * element back for a single peek. expectElement, expectName, getStart and getEnd read the next
 * element and check its name or type. BebElement.getArray calls back into readArray to decode an
 * array body.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BebReader {
    private final byte[] data;
    private int pos = 0;
    /**
     * Index of the last readable byte; readByte throws IOException once pos passes it.
     */
    private int lastIndex = -1;
    /**
     * Shared result of every read, so callers must take what they need before the next read.
     */
    private final BebElement element = new BebElement(this);
    private int elementLength = -1;
    /**
     * Length of the current element's value part. It is kept after readElement returns so that
     * readArray and readStrings know how many bytes to consume.
     */
    private int valueLength = -1;
    /**
     * Names of the open groups with the innermost last; a zero-length element takes its name from
     * the top.
     */
    private final Vector groupStack = new Vector();
    private boolean hasPushedBack = false;
    /**
     * Set when an array with no value bytes is read, so the next read yields its group end without
     * consuming input.
     */
    private boolean pendingNull = false;
    /**
     * Chooses UTF-8 over US-ASCII for names and 8-bit string values, and applies to every read
     * made after it is set.
     */
    public boolean useUtf8 = false;

    public BebReader(byte[] data) {
        this.data = data;
        this.pos = 0;
        this.lastIndex = data.length - 1;
    }

    /**
     * end is exclusive: data[offset] through data[end-1] are read.
     */
    public BebReader(byte[] data, int offset, int end) {
        this.data = data;
        this.pos = offset;
        this.lastIndex = end - 1;
    }

    public final BebElement nextElement() {
        return readElement(element);
    }

    /**
     * Reads the next element and arms the pushback, so the following read returns the same element
     * without advancing.
     */
    public final BebElement repeatElement() {
        readElement(element);
        hasPushedBack = true;
        return element;
    }

    public final boolean isGroupEnd() {
        // This peek leaves the element pushed back, so the next read returns it whether or not it
        // is a group end.
        return (repeatElement().type == BebElement.Typ_Empty ? true : false);
    }

    public final BebElement expectElement(String name, int type) {
        // The name is compared ignoring case; a type of -1 skips the type check.
        return checkNameAndType(readElement(element), name, type, true);
    }

    public final void getStart(int startType) {
        // Group start and end checks ignore the element name.
        checkNameAndType(readElement(element), null, startType, false);
    }

    public final void getEnd() {
        checkNameAndType(readElement(element), null, BebElement.Typ_Empty, false);
    }

    public final BebElement expectName(String name) {
        return checkNameAndType(readElement(element), name, -1, true);
    }

    /**
     * Reached through BebElement.getArray right after the array element was read. The array's
     * group is popped here because no end marker is read after an array body. pendingNull is
     * cleared because this pop replaces the synthetic end that a zero-length array would otherwise
     * produce. n is the byte count left after the element type byte.
     */
    final Object readArray(byte arrayType) throws IOException, ServiceException {
        pendingNull = false;
        popGroup();
        int n = valueLength;

        switch (arrayType) {
            // An empty declared type, as from a zero-length array, gives null.
            case -1: return null;
            case 0: {
                boolean[] array = new boolean[n];
                for (int i=0 ; i<n ; i++) {
                    array[i] = readByte()==1;
                }
                return array;
            }
            case 1:
            case 2: {
                // Byte arrays are copied in one step, so the bounds are checked once up front
                // instead of per byte.
                if (pos + n > lastIndex + 1) {
                    throw new IOException("[ConvBEBReader.checkDataSize] unexpected end of file");
                }
                byte[] array = new byte[n];
                System.arraycopy(data, pos, array, 0, n);
                pos += n;
                return array;
            }
            case 3: {
                // Element counts come from the byte count at two bytes each: n = 6 gives three
                // chars.
                char[] array = new char[n/2];
                for (int i=0 ; i<array.length ; i++) {
                    array[i] = (char)readShort();
                }
                return array;
            }
            case 4: {
                short[] array = new short[n/2];
                for (int i=0 ; i<array.length ; i++) {
                    array[i] = readShort();
                }
                return array;
            }
            case 5: {
                int[] array = new int[n/2];
                for (int i=0 ; i<array.length ; i++) {
                    // The char cast zero-extends, so a stored 0xFFFF becomes 65535, not -1.
                    array[i] = (char)readShort();
                }
                return array;
            }
            case 6: {
                int[] array = new int[n/4];
                for (int i=0 ; i<array.length ; i++) {
                    array[i] = readInt();
                }
                return array;
            }
            case 7: {
                long[] array = new long[n/4];
                for (int i=0 ; i<array.length ; i++) {
                    // Masking keeps the 32 bits unsigned, so 0xFFFFFFFF becomes 4294967295.
                    array[i] = 0xFFFFFFFFL & (long)readInt();
                }
                return array;
            }
            case 8: {
                float[] array = new float[n/4];
                for (int i=0 ; i<array.length ; i++) {
                    // Float and double arrays are rebuilt from their raw IEEE 754 bits.
                    array[i] = Float.intBitsToFloat(readInt());
                }
                return array;
            }
            case 9: {
                double[] array = new double[n/8];
                for (int i=0 ; i<array.length ; i++) {
                    array[i] = Double.longBitsToDouble(readLongValue());
                }
                return array;
            }
            case 10:
            case 12:
            case 13:
                // Codes 10, 12 and 13 share the 8-bit string layout, while 11 uses two-byte
                // characters.
                return readStrings(0, 0, false);
            case 11:
                return readStrings(0, 0, true);
            default:
                throw new ServiceException("bad array type - should be primitive");
        }
    }

    /**
     * elementLength counts the type byte, the name, its NUL and the value. The order of the checks
     * matters: a pushback is served first, then a pending synthetic end, and only after that is
     * any input consumed.
     */
    private BebElement readElement(BebElement e) {
        try {
        if ( hasPushedBack ) { // returns previous element if there was a pushback
            hasPushedBack = false;
            return element;
        }

        if (pendingNull) {
            e.setType(BebElement.Typ_Empty);
            pendingNull = false;
            popGroup();
            return e;
        }

        elementLength = readInt(); // if elementLength is zero we read an endGoup
        if(elementLength == 0) {
            // Captured before setType overwrites it. It is the type of the element just before
            // this end marker, so a StructPtr here means the struct had no members.
            byte type = element.type;
            e.setType(BebElement.Typ_Empty);

            // the group name is taken from the top of the group stack
            String elementName = (groupStack.size() == 0)
                    ? null 
                    : (String)groupStack.elementAt(groupStack.size()-1);

            // An end marker with no open group is rejected.
            if ( elementName == null )
                throw new ServiceException("[ConvBEBReader.readElement] bad group end");

            e.name = elementName;

            popGroup();
            
            if(type == BebElement.Typ_StructPtr) {
                throw new ServiceException("[ConvBEBReader.readElement] empty structs not allowed");
            }

            return e;
        }

        e.setType(readByte());
        e.name = readString();

        // Example: an Int element named "id" has elementLength 1+2+1+4 = 8, so valueLength =
        // 8-1-2-1 = 4.
        valueLength = elementLength - 1 - e.name.length() - 1;

        // Only these three types open a group, which a later end marker or readArray closes.
        boolean startOfGroup = e.type == BebElement.Typ_StructPtr ||
                               e.type == BebElement.Typ_DataBuffer ||
                               e.type == BebElement.Typ_Array;

        if (startOfGroup) {
            groupStack.addElement(e.name);
        }

        // The group start types StructPtr and DataBuffer read no value bytes here.
        switch (e.type) {
            case BebElement.Typ_Empty:      break;
            // The unsigned byte is masked, so 0xFF gives 255; Byte and Boolean keep the sign.
            case BebElement.Typ_UByte:      e.value=(long)0xff&(long)readByte();  break;
            case BebElement.Typ_Boolean:
            case BebElement.Typ_Byte:       e.value=(long)readByte();             break;
            case BebElement.Typ_UShort:
            case BebElement.Typ_WChar:      e.value=(long)(char)readShort();      break;
            case BebElement.Typ_Short:      e.value=(long)readShort();            break;
            // A Float is kept as its raw int bits in value.
            case BebElement.Typ_Float:
            case BebElement.Typ_ULong:
            case BebElement.Typ_Int:        e.value=(long)readInt();              break;
            case BebElement.Typ_LongValue:  e.value=      readLongValue();        break;
            case 12:
            // valueLength includes the terminating NUL, which is skipped but not decoded; "ok"
            // gives valueLength 3.
            case BebElement.Typ_CString:    e.stringValue=(new String(data,pos,valueLength-1,useUtf8 ? "UTF-8" : "US-ASCII"));
                                            pos += valueLength;
                                            break;
            case BebElement.Typ_ASCII_Str : e.stringValue=(new String(data, pos,valueLength-1,useUtf8 ? "UTF-8" : "US-ASCII"));
                                            pos += valueLength;
                                            break;
            // The two-byte terminator is skipped but left out of the decoded text.
            case BebElement.Typ_UTF16Z:   e.stringValue=(new String(data,pos,valueLength-2,"UTF-16"));
                                            pos += valueLength;
                                            break;
            // A non-empty array starts its value with the element type byte, which is taken off
            // valueLength. With no value bytes the array gets no type, and pendingNull makes the
            // next read its group end.
            case BebElement.Typ_Array:      byte arrayType = -1;
                                            if ( valueLength > 0 ) {
                                                arrayType = readByte();
                                                valueLength--;
                                            } else {
                                                pendingNull = true;
                                            }
                                            e.arrayType = arrayType;
        }

        return e;
        }
        catch (Throwable t) {
            // IOException, ServiceException and encoding exceptions all leave this method
            // unchecked.
            throw sneakyThrow(t);
        }
    }

    /**
     * Expects an array element whose declared type is 1, because getArray rejects type 2 here. It
     * assembles the first eight bytes big-endian, and fewer than eight bytes throw
     * ArrayIndexOutOfBoundsException.
     */
    public final long getLong(String name) throws IOException,ServiceException {
        byte[] b=(byte[])expectName(name).getArray(BebElement.Typ_Byte);
        return 
        (((long)b[0] & 0xff) << 56 |  ((long)b[1] & 0xff) << 48 | ((long)b[2] & 0xff) << 40 | ((long)b[3] & 0xff) << 32 | 
         ((long)b[4] & 0xff) << 24 |  ((long)b[5] & 0xff) << 16 | ((long)b[6] & 0xff) << 8  | ((long)b[7] & 0xff));
    }

    private short readShort() throws IOException {
        // Big-endian; the low byte is masked so its sign does not spread into the high byte.
        return (short)((short)(readByte()<<8)|(0xff&(short)readByte()));
    }

    private int readInt() throws IOException {
        // The low half is masked to 16 bits so a negative short does not fill the high half with
        // ones.
        return ((int)readShort()<<16)|(0xffff&(int)readShort());
    }

    private long readLongValue() throws IOException {
        return(((long)readInt()<<32)|0xffffffffL&(long)readInt());
    }

    private String readString() throws IOException {
        int j=pos;
        while (readByte()!= 0);
        // readByte has already stepped past the NUL, so the text is the pos-j-1 bytes before it.
        return(new String(data,j, pos-j-1, useUtf8 ? "UTF-8" : "US-ASCII"));
    }

    private byte readByte( ) throws IOException
    {
        if(pos <= lastIndex) {
            return data[pos++];
        }
        throw new IOException("[ConvBEBReader.read] unexpected end of file");
    }


    /**
     * Recursive: index counts the strings read so far, and the pos parameter counts value bytes
     * consumed, shadowing the field. When pos reaches valueLength the array is allocated with
     * index slots and filled as the calls return. Example: "ab\0cd\0" with valueLength 6 reads
     * "ab" (pos 3), then "cd" (pos 6), allocates String[2], then sets [1] and [0]. Overshooting
     * valueLength throws ServiceException.
     */
    private String[] readStrings(int index, int pos, boolean isUnicode) throws IOException, ServiceException {

        final int maxLength = valueLength;

        if ( pos == maxLength ) {
            return new String[index];
        }

        if ( pos > maxLength ) {
            throw new ServiceException("[ConvBEBReader.readStrings]");
        }

        String data;

        if ( isUnicode ) {
            int j = this.pos;
            // Walks two bytes at a time: a nonzero first byte skips its partner, and the loop ends
            // only on an aligned pair of zero bytes.
            while(true) {
                if ( readByte() != 0 ) {
                    this.pos++;
                    continue;
                }
                if(readByte() == 0) {
                    break;
                }
            }
            data = new String(this.data, j, this.pos -j -2, "UTF-16");            
            // Counts two bytes per char plus the two-byte terminator.
            pos = pos + (data.length() * 2 + 2);
        }
        else {
            data = readString();
            pos = pos + (data.length() + 1);
        }
        String[] array;
        (array = readStrings(index + 1, pos, isUnicode))[index] = data;
        return array;
    }

    private static BebElement checkNameAndType(BebElement e, String name, int type, boolean checkName) {
        try {
        // A null name with checkName set throws NullPointerException before any comparison.
        if(checkName && name == null)
          throw new NullPointerException();
        if((checkName && !name.equalsIgnoreCase(e.name))
           || (type != -1 && e.type != type))
          throw new ServiceException(
          new StringBuffer ("[ConvBEBReader.checkNameAndType] '")
          .append(name)
          .append("'[type=")
          .append(type)
          .append("] expected, got '")
          .append(e.name)
          .append("'[type=")
          .append(e.type)
          .append("]").toString()
         );
        return e;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void popGroup() {
        // An empty stack makes removeElementAt(-1) throw ArrayIndexOutOfBoundsException.
        groupStack.removeElementAt(groupStack.size()-1);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is erased and checks nothing at run time. Callers write throw sneakyThrow(t) so
        // the compiler sees that the branch ends.
        throw (T) t;
    }
}
