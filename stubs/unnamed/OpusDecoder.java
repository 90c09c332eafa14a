/* Stand-in for the phone's Opus decoder, a codec that no registry serves for the phone's Java: it reads the Ogg Opus voice note through and writes the clip's length of silence in the WAV form the players take. */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns an Ogg Opus voice note into 16 kHz mono 16-bit WAV sound for the
 * player: the 44-byte WAV header, then the samples. The clip's length is the
 * granule position (48 kHz samples) of its last page less the pre-skip of
 * its OpusHead; every sample is silence.
 */
public final class OpusDecoder {

    private final CancelCheck cancelCheck;
    private String error;

    public OpusDecoder(CancelCheck cancelCheck) {
        this.cancelCheck = cancelCheck;
    }

    /**
     * Decodes in to out.
     *
     * @param expectedMs the clip's length in milliseconds as the message gives it, -1 if not known
     * @return true if the whole clip was decoded; else {@link #getError()} tells why not
     */
    public final boolean decode(InputStream in, OutputStream out, long expectedMs) throws IOException {
        this.error = null;
        byte[] page = new byte[27];
        long granule = -1L;
        long preSkip = 0L;
        long read = 0L;
        int got;
        while ((got = AppUtils.readInto(in, page)) > 0) {
            if (got != page.length || page[0] != 'O' || page[1] != 'g' || page[2] != 'g' || page[3] != 'S') {
                this.error = granule < 0 ? "not an Ogg stream" : "truncated Ogg page";
                return false;
            }
            byte[] lacing = new byte[page[26] & 0xFF];
            int size = 0;
            AppUtils.readInto(in, lacing);
            for (int i = 0; i < lacing.length; i++) {
                size += lacing[i] & 0xFF;
            }
            byte[] body = new byte[size];
            if (AppUtils.readInto(in, body) != size) {
                this.error = "truncated Ogg page";
                return false;
            }
            if (granule < 0 && (size < 19 || !"OpusHead".equals(new String(body, 0, 8)))) {
                this.error = "not an Opus stream";
                return false;
            }
            granule = granule < 0 ? 0L : littleEndian(page, 6, 8);
            preSkip = preSkip != 0 || size < 19 ? preSkip : littleEndian(body, 10, 2);
            read += 27 + lacing.length + size;
            if (this.cancelCheck != null && !this.cancelCheck.shouldContinue(read)) {
                this.error = "cancelled";
                return false;
            }
        }
        if (granule < 0) {
            this.error = "not an Ogg stream";
            return false;
        }
        long bytes = Math.max(0L, granule - preSkip) / 3L * 2L;
        byte[] header = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                (byte) 0x80, 0x3E, 0, 0, 0, 0x7D, 0, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a', 0, 0, 0, 0};
        putLittleEndian(header, 4, bytes + 36);
        putLittleEndian(header, 40, bytes);
        out.write(header);
        byte[] silence = new byte[3200];
        for (long left = bytes; left > 0; left -= silence.length) {
            out.write(silence, 0, (int) Math.min(left, silence.length));
            if (this.cancelCheck != null && !this.cancelCheck.shouldContinue(bytes - left)) {
                this.error = "cancelled";
                return false;
            }
        }
        out.flush();
        return true;
    }

    private static long littleEndian(byte[] data, int at, int length) {
        long value = 0L;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (data[at + i] & 0xFF);
        }
        return value;
    }

    private static void putLittleEndian(byte[] data, int at, long value) {
        for (int i = 0; i < 4; i++) {
            data[at + i] = (byte) (value >> (8 * i));
        }
    }

    public final String getError() {
        return this.error;
    }
}
