/*
 * Base64Encoder with a URL-safe alphabet whose encode writes no padding characters.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class UrlSafeBase64Encoder extends Base64Encoder {
	
    public UrlSafeBase64Encoder() {
    	super();
        // Replaces the last two alphabet entries, the values 62 and 63; initialiseDecodingTable is
        // called after the swap.
        encodingTable[encodingTable.length - 2] = '-';
        encodingTable[encodingTable.length - 1] = '_';
        padding = 32;
        initialiseDecodingTable();
    }

    /** Encodes with the URL-safe alphabet, writing no padding characters. */
    @Override
	public int encode (byte[] data, int off, int length, OutputStream out) throws IOException
    {
        // Whole 3-byte groups go through the loop and the 0 to 2 leftover bytes through the
        // switch; for length 7, modulus is 1 and dataLength is 6.
        int modulus = length % 3;
        int dataLength = (length - modulus);
        int a1, a2, a3, d;

        for (int i = off; i < off + dataLength; i += 3)
        {
            a1 = data[i]&0xff;
            a2 = data[i + 1]&0xff;
            a3 = data[i + 2]&0xff;

            // Each 24-bit group becomes four 6-bit indexes, highest bits first.
            out.write(encodingTable[(a1 >>> 2) & 0x3f]);
            out.write(encodingTable[((a1 << 4) | (a2 >>> 4)) & 0x3f]);
            out.write(encodingTable[((a2 << 2) | (a3 >>> 6)) & 0x3f]);
            out.write(encodingTable[a3 & 0x3f]);
        }

        /*
         * process the tail end.
         */
        switch (modulus)
        {
        // One leftover byte gives two characters: its top 6 bits, then its low 2 bits shifted up.
        case 1:
            d = data[off + dataLength]&0xff;

            a1 = (d >>> 2) & 0x3f;
            a2 = (d << 4) & 0x3f;

            out.write(encodingTable[a1]);
            out.write(encodingTable[a2]);
            break;

        case 2:
            d = data[off + dataLength]&0xff;
            a3 = data[off + dataLength + 1]&0xff;

            /*
             * a3 holds the second byte until its own value is computed last.
             */
            a1 = (d >>> 2) & 0x3f;
            a2 = ((d << 4) | (a3 >>> 4)) & 0x3f;
            a3 = (a3 << 2) & 0x3f;

            out.write(encodingTable[a1]);
            out.write(encodingTable[a2]);
            out.write(encodingTable[a3]);
            break;

        default:
            /*
             * No dangling bits
             */
        }

        int length1 = (length / 3) * 4;

        // Counts the characters written, for example length 7 gives 8 + 2 = 10.
        return length1 + (modulus == 0 ? 0 : modulus + 1);
    }
}
