/*
 * Turns a ByteStreamable into a byte array, or fills one from a byte array, by running its writeTo
 * or readFrom against in-memory streams. Any IOException is rethrown as an unchecked
 * CodecException that carries only the original message.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ByteCodec {
    public static byte[] toBytes(ByteStreamable serializable) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            serializable.writeTo(new Output(bytes));
            return bytes.toByteArray();
        } catch (IOException ioe) {
            throw new CodecException(new StringBuffer("IOException: ").append(ioe.getMessage()).toString());
        }
    }

    /**
     * Fills the given object in place and returns nothing, so the caller must supply an already
     * constructed instance.
     */
    public static void fromBytes(byte[] b, ByteStreamable serializable) {
        FieldReader in = new FieldReader(new ByteArrayInputStream(b));
        try {
            serializable.readFrom(in);
        } catch (IOException ioe) {
            throw new CodecException(new StringBuffer("IOException: ").append(ioe.getMessage()).toString());
        }
    }
}
