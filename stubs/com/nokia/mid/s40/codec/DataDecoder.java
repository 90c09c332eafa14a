/* Stand-in for Nokia's com.nokia.mid.s40.codec.DataDecoder, which no registry serves: only the members this project calls. */
package com.nokia.mid.s40.codec;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads the "Conv-BEB" encoding that DataEncoder writes (see there for the layout),
 * element by element, in the order they were written. A read whose type does not
 * match the next element throws IOException and leaves the position unchanged, so
 * the caller can try another read (e.g. getEnd after the last item of a list).
 */
public class DataDecoder {

    private final byte[] data;
    private int pos;
    private final int end;

    /** Types of the open structures, innermost last. */
    private final Vector open = new Vector();

    // the element at pos, filled in by peek()
    private int length;     // 0 for the end of a structure
    private int type;
    private String name;
    private int valueStart;
    private int next;

    public DataDecoder(String codec, byte[] data, int offset, int length) {
        if (!"Conv-BEB".equalsIgnoreCase(codec)) {
            throw new IllegalArgumentException("unsupported codec: " + codec);
        }
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException("bad offset or length");
        }
        this.data = data;
        this.pos = offset;
        this.end = offset + length;
    }

    public void getStart(int type) throws IOException {
        peek();
        if (length == 0 || this.type != type || (type != 14 && type != 15 && type != 16)) {
            throw mismatch("start of structure type " + type);
        }
        open.addElement(new Integer(type));
        pos = next;
    }

    public void getEnd(int type) throws IOException {
        peek();
        if (length != 0 || open.size() == 0 || ((Integer) open.lastElement()).intValue() != type) {
            throw mismatch("end of structure type " + type);
        }
        open.removeElementAt(open.size() - 1);
        pos = next;
    }

    public String getString(int type) throws IOException {
        peek();
        if (length == 0 || this.type != type) {
            throw mismatch("string type " + type);
        }
        int n = next - valueStart;
        String s;
        if ((type == 10 || type == 12 || type == 13) && n >= 1) {
            s = new String(data, valueStart, n - 1, "UTF-8");
        } else if (type == 11 && n >= 2) {
            s = new String(data, valueStart, n - 2, "UTF-16BE");
        } else {
            throw mismatch("string type " + type);
        }
        pos = next;
        return s;
    }

    /** Integer types; the unsigned ones (2, 3, 5, 7) come back as non-negative numbers. */
    public long getInteger(int type) throws IOException {
        peek();
        if (length == 0 || this.type != type) {
            throw mismatch("integer type " + type);
        }
        int n = next - valueStart;
        long v;
        if (type == 1 && n == 1) {
            v = data[valueStart];
        } else if (type == 2 && n == 1) {
            v = data[valueStart] & 0xFF;
        } else if (type == 4 && n == 2) {
            v = (short) readInt(2);
        } else if ((type == 3 || type == 5) && n == 2) {
            v = readInt(2);
        } else if (type == 6 && n == 4) {
            v = readInt(4);
        } else if (type == 7 && n == 4) {
            v = readInt(4) & 0xFFFFFFFFL;
        } else if (type == 9 && n == 8) {
            v = ((long) readInt(4) << 32) | (readInt(4, valueStart + 4) & 0xFFFFFFFFL);
        } else {
            throw mismatch("integer type " + type);
        }
        pos = next;
        return v;
    }

    public boolean getBoolean() throws IOException {
        peek();
        if (length == 0 || type != 0 || next - valueStart != 1) {
            throw mismatch("boolean");
        }
        pos = next;
        return data[valueStart] != 0;
    }

    /** Name of the next element, which is not read. */
    public String getName() throws IOException {
        peek();
        if (length == 0) {
            throw new IOException("end of structure, no element");
        }
        return name;
    }

    /** Type of the next element, which is not read. */
    public int getType() throws IOException {
        peek();
        if (length == 0) {
            throw new IOException("end of structure, no element");
        }
        return type;
    }

    /** True if the open structure has another element before its end. */
    public boolean listHasMoreItems() throws IOException {
        peek();
        return length != 0;
    }

    private IOException mismatch(String expected) {
        if (length == 0) {
            return new IOException(expected + " expected, found end of structure");
        }
        return new IOException(expected + " expected, found '" + name + "' of type " + type);
    }

    /** Reads the header of the element at pos without moving pos. */
    private void peek() throws IOException {
        if (pos + 4 > end) {
            throw new IOException("end of data");
        }
        length = readInt(4, pos);
        if (length == 0) {
            next = pos + 4;
            return;
        }
        next = pos + 4 + length;
        if (length < 2 || next > end) {
            throw new IOException("bad element length " + length);
        }
        type = data[pos + 4];
        int i = pos + 5;
        while (i < next && data[i] != 0) {
            i++;
        }
        if (i == next) {
            throw new IOException("bad element name");
        }
        name = new String(data, pos + 5, i - (pos + 5), "UTF-8");
        valueStart = i + 1;
    }

    private int readInt(int size) {
        return readInt(size, valueStart);
    }

    private int readInt(int size, int at) {
        int v = 0;
        for (int i = 0; i < size; i++) {
            v = (v << 8) | (data[at + i] & 0xFF);
        }
        return v;
    }
}
