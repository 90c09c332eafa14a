/* Stand-in for Nokia's com.nokia.mid.s40.codec.DataEncoder, which no registry serves: only the members this project calls. */
package com.nokia.mid.s40.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes the "Conv-BEB" encoding that the phone's local message services speak.
 * Each element is: a 4-byte big-endian length (of everything after it), a type
 * byte, the name as a 0-terminated string, then the value. A structure (type 14),
 * data buffer (15) or array (16) starts with an element that has no value and ends
 * with a length of 0. The same layout is read back by DataDecoder (and by the
 * project's BebReader).
 *
 * Types: 0 boolean (1 byte); 1 byte, 2 unsigned byte (1 byte); 3 wide char,
 * 4 short, 5 unsigned short (2 bytes); 6 int, 7 unsigned long (4 bytes);
 * 9 long (8 bytes); 10 C string, 12 string, 13 ASCII string (bytes and a 0);
 * 11 UTF-16 string (UTF-16BE chars and a 0 char).
 */
public class DataEncoder {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Open structures: type (Integer) and name, in pairs. */
    private final Vector open = new Vector();

    public DataEncoder(String codec) {
        if (!"Conv-BEB".equalsIgnoreCase(codec)) {
            throw new IllegalArgumentException("unsupported codec: " + codec);
        }
    }

    public void putStart(int type, String name) throws IOException {
        if (type != 14 && type != 15 && type != 16) {
            throw new IOException("type " + type + " does not start a structure");
        }
        header(type, name, 0);
        open.addElement(new Integer(type));
        open.addElement(name);
    }

    public void putEnd(int type, String name) throws IOException {
        int n = open.size();
        if (n == 0 || ((Integer) open.elementAt(n - 2)).intValue() != type
                || !open.elementAt(n - 1).equals(name)) {
            throw new IOException("putEnd(" + type + ", " + name + ") does not close the open structure");
        }
        open.removeElementAt(n - 1);
        open.removeElementAt(n - 2);
        writeInt(0);
    }

    public void put(int type, String name, String value) throws IOException {
        if (value == null) {
            value = "";
        }
        byte[] b;
        switch (type) {
            case 10:
            case 12:
            case 13:
                b = value.getBytes("UTF-8");
                header(type, name, b.length + 1);
                out.write(b);
                out.write(0);
                break;
            case 11:
                b = value.getBytes("UTF-16BE");
                header(type, name, b.length + 2);
                out.write(b);
                out.write(0);
                out.write(0);
                break;
            default:
                throw new IOException("type " + type + " is not a string type");
        }
    }

    public void put(int type, String name, boolean value) throws IOException {
        if (type != 0) {
            throw new IOException("type " + type + " is not the boolean type");
        }
        header(type, name, 1);
        out.write(value ? 1 : 0);
    }

    /** Integer types; unsigned types also take the negative values of the signed Java type of that size. */
    public void put(int type, String name, long value) throws IOException {
        switch (type) {
            case 1:
                check(value, -128, 127);
                header(type, name, 1);
                out.write((int) value);
                break;
            case 2:
                check(value, -128, 255);
                header(type, name, 1);
                out.write((int) value);
                break;
            case 4:
                check(value, -32768, 32767);
                header(type, name, 2);
                writeShort((int) value);
                break;
            case 3:
            case 5:
                check(value, -32768, 65535);
                header(type, name, 2);
                writeShort((int) value);
                break;
            case 6:
                check(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
                header(type, name, 4);
                writeInt((int) value);
                break;
            case 7:
                check(value, Integer.MIN_VALUE, 0xFFFFFFFFL);
                header(type, name, 4);
                writeInt((int) value);
                break;
            case 9:
                header(type, name, 8);
                writeInt((int) (value >> 32));
                writeInt((int) value);
                break;
            default:
                throw new IOException("type " + type + " is not an integer type");
        }
    }

    /** The encoded bytes; every structure must have been closed. */
    public byte[] getData() throws IOException {
        if (open.size() != 0) {
            throw new IOException("structure " + open.lastElement() + " is not closed");
        }
        return out.toByteArray();
    }

    private static void check(long value, long min, long max) throws IOException {
        if (value < min || value > max) {
            throw new IOException("value " + value + " out of range");
        }
    }

    private void header(int type, String name, int valueLength) throws IOException {
        byte[] n = name.getBytes("UTF-8");
        writeInt(1 + n.length + 1 + valueLength);
        out.write(type);
        out.write(n);
        out.write(0);
    }

    private void writeShort(int v) {
        out.write(v >> 8);
        out.write(v);
    }

    private void writeInt(int v) {
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }
}
