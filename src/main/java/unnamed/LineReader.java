/*
 * Character reader over a ReadAheadInputStream that returns lines ended by LF, CR or CRLF, without
 * the terminator. It returns null only at end of stream when no characters are pending.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class LineReader
extends InputStreamReader {
    /**
     * Set after a CR so an LF read next, even on the following call, is swallowed and CRLF counts
     * as one break.
     */
    private boolean skipLF;

    public LineReader(InputStream stream, String charset) throws UnsupportedEncodingException {
        super(new ReadAheadInputStream(stream, 100), charset);
    }

    public final String readLine() throws IOException {
        boolean eolReached = false;
        StringBuffer sb = null;
        while (!eolReached) {
            int ch = this.read();
            if (this.skipLF) {
                this.skipLF = false;
                if (ch == 10) {
                    continue;
                }
            }
            // At end of stream, pending characters are returned as the last line; with none
            // pending the result is null.
            if (ch == -1) {
                if (sb == null || sb.length() == 0) {
                    return null;
                }
                eolReached = true;
                continue;
            }
            if (ch == 10 || ch == 13) {
                this.skipLF = ch == 13;
                eolReached = true;
                continue;
            }
            if (sb == null) {
                sb = new StringBuffer();
            }
            sb.append((char)ch);
        }
        if (sb != null) {
            return sb.toString();
        }
        // A blank line gives ""; for example, "a\r\n\nb" yields "a", "", "b" and then null.
        return "";
    }
}
