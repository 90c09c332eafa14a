/*
 * Wraps one byte array, field 1, which has no setter or getter. It is written only after readFrom
 * has filled it.
 */
package unnamed;

import java.io.IOException;

public final class Signature implements ByteStreamable {
    
    private byte[] signatureBytes;
    private boolean signatureBytesSet;
    
    public Signature() {
    }
    
    public final void writeTo(Output output) throws IOException {
        if (signatureBytesSet) {
            output.writeBytes(1, signatureBytes);
        }
    }
    
    /**
     * Tag 10, field 1 times 8 plus 2, fills the bytes and tag 0 ends reading; any other tag is
     * skipped.
     */
    public final void readFrom(FieldReader input) throws
        IOException {
        while (true) {
            int tag;
            switch (tag = input.readTag()) {
                case 0:
                    return;
                case 10:
                    signatureBytes = input.readBytes();
                    signatureBytesSet = true;
                    break;
                default:
                    input.skipField(tag);
            }
        }
    }
}
