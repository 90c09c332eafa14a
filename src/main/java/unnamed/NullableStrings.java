package unnamed;

import java.io.DataOutput;
import java.io.IOException;

public final class NullableStrings {
    /*** Writes a presence flag followed by the string, if any.
     ***
     *** @return the estimated number of bytes written
     ***/
    public static final int writeNullableString(String str, DataOutput out) throws IOException {
        // One flag byte, then writeUTF's two-byte length and the text. Example: "abc" gives 1 + 2
        // + 3 = 6.
        if (str == null) {
            out.writeBoolean(false);
            return 1;
        } else {
            out.writeBoolean(true);
            byte[] utf8 = str.getBytes("utf-8");
            out.writeUTF(str);
            return utf8.length + 3;
        }
    }
    
    private static final char fsep = System.getProperty("file.separator").charAt(0);
}
