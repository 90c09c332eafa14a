package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data of a raw deflate stream (RFC 1951): stored blocks and blocks
 * with fixed or dynamic Huffman codes. The output passes through the window
 * that back references copy from.
 */
public final class DeflateInputStream extends InputStream {

    private static final int MAX_BITS = 15;

    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
    /** Order of the code length code lengths of a dynamic block. */
    private static final int[] CLEN_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    private final InputStream in;
    private final DeflateWindow window;

    private int bitBuffer;
    private int bitCount;

    private boolean lastBlock;
    private boolean finished;
    /** -1 between blocks, else the type of the current block. */
    private int blockType = -1;
    /** Bytes left in the current stored block. */
    private int storedLeft;

    // canonical Huffman codes of the current block: counts per length and symbols by code
    private final int[] lengthCount = new int[MAX_BITS + 1];
    private final int[] lengthSymbol = new int[288];
    private final int[] distCount = new int[MAX_BITS + 1];
    private final int[] distSymbol = new int[30];

    /** A back reference not yet copied in full. */
    private int matchLength;
    private int matchDistance;

    public DeflateInputStream(InputStream in, DeflateWindow window) {
        this.in = in;
        this.window = window;
    }

    public final int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (window.pending() == 0) {
            if (finished) {
                return -1;
            }
            inflate();
        }
        return window.read(b, off, len);
    }

    public final int available() {
        return window.pending();
    }

    public final void close() throws IOException {
        in.close();
    }

    /** Decodes until the window is full or the stream ends. */
    private void inflate() throws IOException {
        while (window.room() > 0 && !finished) {
            if (matchLength > 0) {
                int n = Math.min(matchLength, window.room());
                window.copy(matchDistance, n);
                matchLength -= n;
                continue;
            }
            if (blockType == -1) {
                if (lastBlock) {
                    finished = true;
                    break;
                }
                startBlock();
                continue;
            }
            if (blockType == 0) {
                if (storedLeft == 0) {
                    blockType = -1;
                    continue;
                }
                int b = in.read();
                if (b < 0) {
                    throw new IOException("unexpected end of deflate data");
                }
                window.put(b);
                storedLeft--;
                continue;
            }
            int symbol = decode(lengthCount, lengthSymbol);
            if (symbol < 256) {
                window.put(symbol);
            } else if (symbol == 256) {
                blockType = -1;
            } else {
                symbol -= 257;
                if (symbol >= 29) {
                    throw new IOException("invalid length code");
                }
                matchLength = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
                int d = decode(distCount, distSymbol);
                if (d >= 30) {
                    throw new IOException("invalid distance code");
                }
                matchDistance = DIST_BASE[d] + bits(DIST_EXTRA[d]);
            }
        }
    }

    private void startBlock() throws IOException {
        lastBlock = bits(1) == 1;
        blockType = bits(2);
        switch (blockType) {
            case 0:
                bitBuffer = 0;
                bitCount = 0;
                int len = readByte() | (readByte() << 8);
                int nlen = readByte() | (readByte() << 8);
                if (len != (~nlen & 0xffff)) {
                    throw new IOException("invalid stored block length");
                }
                storedLeft = len;
                break;
            case 1:
                fixedCodes();
                break;
            case 2:
                dynamicCodes();
                break;
            default:
                throw new IOException("invalid block type");
        }
    }

    private void fixedCodes() throws IOException {
        int[] lengths = new int[288];
        for (int i = 0; i < 288; i++) {
            lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
        }
        build(lengths, 288, lengthCount, lengthSymbol);
        for (int i = 0; i < 30; i++) {
            lengths[i] = 5;
        }
        build(lengths, 30, distCount, distSymbol);
    }

    private void dynamicCodes() throws IOException {
        int nlen = bits(5) + 257;
        int ndist = bits(5) + 1;
        int ncode = bits(4) + 4;
        if (nlen > 286 || ndist > 30) {
            throw new IOException("bad counts");
        }
        int[] lengths = new int[320];
        for (int i = 0; i < ncode; i++) {
            lengths[CLEN_ORDER[i]] = bits(3);
        }
        int[] codeCount = new int[MAX_BITS + 1];
        int[] codeSymbol = new int[19];
        build(lengths, 19, codeCount, codeSymbol);

        int index = 0;
        while (index < nlen + ndist) {
            int symbol = decode(codeCount, codeSymbol);
            if (symbol < 16) {
                lengths[index++] = symbol;
            } else {
                int repeat;
                int value = 0;
                if (symbol == 16) {
                    if (index == 0) {
                        throw new IOException("repeat with no first length");
                    }
                    value = lengths[index - 1];
                    repeat = 3 + bits(2);
                } else if (symbol == 17) {
                    repeat = 3 + bits(3);
                } else {
                    repeat = 11 + bits(7);
                }
                if (index + repeat > nlen + ndist) {
                    throw new IOException("too many lengths");
                }
                while (repeat-- > 0) {
                    lengths[index++] = value;
                }
            }
        }
        if (lengths[256] == 0) {
            throw new IOException("no end-of-block code");
        }
        build(lengths, nlen, lengthCount, lengthSymbol);
        int[] distLengths = new int[30];
        System.arraycopy(lengths, nlen, distLengths, 0, ndist);
        build(distLengths, ndist, distCount, distSymbol);
    }

    /** Builds the canonical code of the lengths of n symbols. */
    private static void build(int[] lengths, int n, int[] count, int[] symbol) throws IOException {
        for (int len = 0; len <= MAX_BITS; len++) {
            count[len] = 0;
        }
        for (int s = 0; s < n; s++) {
            count[lengths[s]]++;
        }
        int left = 1;
        for (int len = 1; len <= MAX_BITS; len++) {
            left <<= 1;
            left -= count[len];
            if (left < 0) {
                throw new IOException("over-subscribed code");
            }
        }
        int[] offs = new int[MAX_BITS + 1];
        for (int len = 1; len < MAX_BITS; len++) {
            offs[len + 1] = offs[len] + count[len];
        }
        for (int s = 0; s < n; s++) {
            if (lengths[s] != 0) {
                symbol[offs[lengths[s]]++] = s;
            }
        }
    }

    /** Decodes one symbol, reading the code bit by bit. */
    private int decode(int[] count, int[] symbol) throws IOException {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len <= MAX_BITS; len++) {
            code |= bits(1);
            int c = count[len];
            if (code - c < first) {
                return symbol[index + (code - first)];
            }
            index += c;
            first += c;
            first <<= 1;
            code <<= 1;
        }
        throw new IOException("invalid Huffman code");
    }

    /** The next n bits, least significant first. */
    private int bits(int n) throws IOException {
        while (bitCount < n) {
            bitBuffer |= readByte() << bitCount;
            bitCount += 8;
        }
        int value = bitBuffer & ((1 << n) - 1);
        bitBuffer >>>= n;
        bitCount -= n;
        return value;
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("unexpected end of deflate data");
        }
        return b;
    }
}
