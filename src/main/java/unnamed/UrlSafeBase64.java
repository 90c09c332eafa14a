/*
 * Encodes a byte array as URL-safe base64 through one shared encoder, collecting the output in
 * memory and rethrowing any IOException as a RuntimeException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class UrlSafeBase64 {

	private static final Base64Encoder encoder = new UrlSafeBase64Encoder();

	public static byte[] encode (byte[] data) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try {
            encoder.encode( data, 0, data.length, bOut);
        } catch (IOException e) {
        	throw new RuntimeException( "exception encoding URL safe base64 string: " + e);
        }
		return bOut.toByteArray();
	}
}
