/*
 * Holds one decoded element of the Conv-BEB stream: its type code, its name, and either a numeric
 * value or a string, plus the element type of an array. BebReader fills one shared instance on
 * each read, so these fields change with every call to the reader. The typed getters first check
 * the type code and throw ServiceException unchecked on a mismatch. getArray calls back into the
 * reader that filled the element to decode the array's body.
 */
package unnamed;

import java.io.IOException;

public final class BebElement {

    /**
     * Type codes as they appear in an element's type byte. BebReader also sets Typ_Empty itself
     * when it reads a zero-length group end.
     */
    public static final byte Typ_Empty		= -2;
    public static final byte Typ_Boolean 	= 0;
    public static final byte Typ_Byte 		= 1;
    public static final byte Typ_UByte 		= 2;
    public static final byte Typ_WChar		= 3;
    public static final byte Typ_UShort 	= 5;
    public static final byte Typ_Short	 	= 4;
    public static final byte Typ_Float		= 8;
    public static final byte Typ_ULong		= 7;
    public static final byte Typ_Int		= 6;
    public static final byte Typ_LongValue	= 9;    
    public static final byte Typ_ASCII_Str	= 13;    
    public static final byte Typ_UTF16Z		= 11;
    public static final byte Typ_CString	= 10;
    public static final byte Typ_DataBuffer	= 15;
    public static final byte Typ_StructPtr	= 14;
	
    // Array types
    static final byte Typ_Array		= 16;
    private static final byte typ_arr_boolean 	= 0;
    private static final byte typ_arr_ascii_str	= 13;   /* Array<AsciiString> */    
    /**
     * Marks that no array element type is known, as for a non-array element or a zero-length
     * array.
     */
    private static final byte typ_arr_empty = -1;

    /**
     * Stays -1 until the first element is read, and -1 matches no type code.
     */
    public 	byte type = -1;
    byte arrayType = typ_arr_empty; // meta information for arrays
    public 	String name = null;
    public 	long  value = 0l;
    String  	stringValue = null;
    private BebReader m_pBEBReader = null;

    // value-access
    public final boolean getBoolean() {
        checkType(Typ_Boolean);
        // Only a stored 1 is true; any other byte, such as 2, reads as false.
        return (value == 1) ? true : false;
    }

    public final short getShort() {
        checkType(Typ_Short);
        return (short)value;
    }

    public final int getChar() {
        // Returns an int because BebReader stores UShort values zero-extended, so 0xFFFF reads as
        // 65535.
        checkType(Typ_UShort);
        return (int)value;
    }

    public final int getInt() {
        checkType(Typ_Int);
        return (int)value;
    }

    public final long getULong() {
        checkType(Typ_ULong);
        // BebReader stores a ULong by sign-extending its four bytes; the mask restores the
        // unsigned value, so a stored -1 becomes 4294967295.
        return 0xFFFFFFFFL & value;
    }

    public final String getString() {
        checkType(Typ_CString);
        return stringValue;
    }

    public final String getUtf16String() {
        checkType(Typ_UTF16Z);
        return stringValue;
    }

    public final String getAsciiString() { // AsciiString
        checkType(Typ_ASCII_Str);
        return stringValue;
    }

    BebElement() {
    }

    BebElement(BebReader reader) {
        m_pBEBReader = reader;
    }

    final void setType(byte type) {
        this.type = type;
        // Resets arrayType so an earlier array's element type does not stick to the next element
        // read into this shared instance.
        arrayType = typ_arr_empty;
    }

    public final void checkType(byte t) {
        try {
            if (type != t)
                throw new ServiceException(new StringBuffer("[Element.checkType] '")
                            .append(name)
                            .append("'[type=")
                            .append(t)
                            .append("] expected, got [type=")
                            .append(type)
                            .append("]")
                            .toString());
        }
        catch(Throwable t2) {
            // The ServiceException is rethrown unchecked, so callers need no throws clause for a
            // type mismatch.
            throw sneakyThrow(t2);
        }
    }

    /**
     * An elementType of -1 accepts whatever type the array declares, and on a zero-length array it
     * yields null. For a zero-length array with a real elementType, the reader builds an empty
     * array of the requested kind, so getArray(6) gives int[0]. Otherwise a requested type outside
     * 0 to 13 gives IllegalArgumentException, and one that differs from the declared type gives
     * ServiceException.
     */
    public final Object getArray(int elementType) throws IOException, ServiceException {
        switch (type) {
            case Typ_Array: {
                if (elementType != -1) {
                    if (arrayType == typ_arr_empty) {
                        return m_pBEBReader.readArray((byte)elementType);
                    }

                    if (elementType < typ_arr_boolean || elementType > typ_arr_ascii_str) {
                        throw new IllegalArgumentException("[Element.getArray] bad expectedType parameter");
                    }

                    if (elementType != arrayType) {
                        throw new ServiceException(new StringBuffer("wrong array type: ")
                                .append(elementType)
                                .append(" expected, got ")
                                .append(arrayType)
                                .toString());
                    }
                }

                // Decoding starts at the reader's current position, so this must run before the
                // reader reads the next element.
                return m_pBEBReader.readArray(arrayType);
            }

            default: throw new ServiceException("wrong element type - should be array");
        }
    }

    /**
     * Compares name, type, string and numeric value; arrayType takes no part.
     */
    public final boolean equals(Object o) {
        if(o == this) {
            return true;
        }

        if(o == null || !(o instanceof BebElement)) {
            return false;
        }

        BebElement e = (BebElement)o;
        if(name == null ? e.name != null : !name.equals(e.name)) {
            return false;
        }

        if(type != e.type) {
            return false;
        }

        if(stringValue != null && !stringValue.equals(e.stringValue)) {
            return false;
        }

        if(value != e.value) {
            return false;
        }

        else return true;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
