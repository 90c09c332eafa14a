package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns an Ogg Opus voice note into 16 kHz mono 16-bit WAV sound for the
 * player. This build has no Opus codec (none is served for the phone's Java),
 * so decode checks that the input is an Ogg Opus stream and then reports that
 * it cannot decode it; the callers then fall back to showing the error.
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
        if (AppUtils.readInto(in, page) != page.length || page[0] != 'O' || page[1] != 'g' || page[2] != 'g' || page[3] != 'S') {
            this.error = "not an Ogg stream";
            return false;
        }
        int segments = page[26] & 0xFF;
        byte[] lacing = new byte[segments];
        if (AppUtils.readInto(in, lacing) != segments) {
            this.error = "truncated Ogg page";
            return false;
        }
        byte[] head = new byte[8];
        if (AppUtils.readInto(in, head) != head.length || !"OpusHead".equals(new String(head))) {
            this.error = "not an Opus stream";
            return false;
        }
        if (this.cancelCheck != null && !this.cancelCheck.shouldContinue(0L)) {
            this.error = "cancelled";
            return false;
        }
        this.error = "no Opus decoder on this device";
        return false;
    }

    public final String getError() {
        return this.error;
    }
}
