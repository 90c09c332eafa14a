/*
 * Decodes Base64 text into bytes. The static decode sizes an output array at three bytes per four
 * input characters, feeds every character through decodeChar, then flushes so that totalWritten
 * holds the real byte count. decodeChar skips whitespace, collects four symbols, joins their 6-bit
 * values into one 24-bit group and emits up to three bytes, fewer when '=' padding appears.
 * writeByte fills output; flushBuffer adds outputCount to totalWritten, restarts the count and
 * passes the bytes to sink when one is set. In decode, sink stays null, so the bytes stay in
 * output.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class Base64DecodingStream extends OutputStream {
    private OutputStream sink = null;
    private byte[] buffer = new byte[4];
    private int bufferCount = 0;
    private byte[] output;
    private int outputCount;
    private int totalWritten;

    public static final byte[] decode(String input) throws IOException {
        // Four Base64 characters carry three bytes, so a 4-character input such as "QUJD" expects
        // 3. Whitespace and padding can make the real count smaller, which totalWritten shows
        // after the flush.
        int expectedSize = (input.length() / 4) * 3;
        Base64DecodingStream stream = new Base64DecodingStream(expectedSize);
        Base64DecodingStream stream2 = stream;
        String source = input;
        int length = source.length();
        for (int i = 0; i < length; i++) {
            stream2.decodeChar(source.charAt(i));
        }
        // Moves any bytes still counted only in outputCount into totalWritten. Without it, a
        // result shorter than expectedSize would report too few bytes.
        stream.flush();
        byte[] decoded;
        // A shorter result is copied into an array of exactly totalWritten bytes, and an exact
        // match returns the internal array itself. For example, "QQ==" expects 3 bytes but writes
        // 1, so a 1-byte copy is returned.
        if (stream.totalWritten != expectedSize) {
            decoded = new byte[stream.totalWritten];
            System.arraycopy(stream.output, 0, decoded, 0, decoded.length);
        } else {
            decoded = stream.output;
        }
        stream.close();
        return decoded;
    }

    private Base64DecodingStream(int expectedSize) {
        this.output = new byte[expectedSize];
        this.outputCount = 0;
        this.totalWritten = 0;
    }

    public final void close() {
        try {
            flush();
        } catch (Exception ignored) {
        }
        FileUtil.closeQuietly(this.sink);
        this.sink = null;
    }

    /**
     * Each int is taken as one character of Base64 text, so data written to this stream is
     * decoded, not encoded.
     */
    public final void write(int value) throws IOException {
        decodeChar((char) value);
    }

    private void decodeChar(char ch) throws IOException {
        // Whitespace such as line breaks may appear anywhere and does not count toward the
        // four-character group.
        if (DeviceInfo.isWhitespace(ch)) {
            return;
        }
        byte[] pending = this.buffer;
        int index = this.bufferCount;
        this.bufferCount = index + 1;
        pending[index] = (byte) ch;
        if (this.bufferCount == 4) {
            // Each symbol holds 6 bits. For "QUJD" the values 16, 20, 9 and 3 give
            // (16<<18)+(20<<12)+(9<<6)+3 = 0x414243, which the next lines split into the bytes
            // 0x41, 0x42 and 0x43.
            int value = (decodeBase64Digit(this.buffer[0]) << 18) + (decodeBase64Digit(this.buffer[1]) << 12) + (decodeBase64Digit(this.buffer[2]) << 6) + decodeBase64Digit(this.buffer[3]);
            writeByte((value >> 16) & 0xff);
            // 61 is '=' in ASCII. A third '=' means the group held one byte; '=' only in the
            // fourth place means it held two.
            if (this.buffer[2] != 61) {
                writeByte((value >> 8) & 0xff);
                if (this.buffer[3] != 61) {
                    writeByte(value & 0xff);
                    this.bufferCount = 0;
                }
            }
        }
    }

    private final void writeByte(int value) throws IOException {
        this.output[outputCount++] = (byte) value;
        // When output fills, its bytes are counted into totalWritten and writing restarts at index
        // zero.
        if (this.outputCount == this.output.length) {
            flushBuffer();
        }
    }

    private final void flushBuffer() throws IOException {
        if (this.sink!=null){
            sink.write(output, 0, outputCount);
        }
        this.totalWritten += this.outputCount;
        this.outputCount = 0;
    }

    public final void flush() throws IOException {
        if (this.outputCount > 0) {
            flushBuffer();
        }
        if (this.sink!=null){
            sink.flush();
        }
    }

    /**
     * Maps the ASCII Base64 alphabet: 'A'..'Z' to 0..25, 'a'..'z' to 26..51 (97-71 = 26), '0'..'9'
     * to 52..61 (48+4 = 52), '+' to 62, '/' to 63, and '=' to 0 so padding adds no bits. Any other
     * character throws IOException.
     */
    private static int decodeBase64Digit(int digit) throws IOException {
        if (digit >= 65 && digit <= 90) {
            return digit - 65;
        }
        if (digit >= 97 && digit <= 122) {
            return digit - 71;
        }
        if (digit >= 48 && digit <= 57) {
            return digit + 4;
        }
        if (digit == 43) {
            return 62;
        }
        if (digit == 47) {
            return 63;
        }
        if (digit == 61) {
            return 0;
        }
        throw new IOException();
    }
}
