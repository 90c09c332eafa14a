package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A member's sender key as sent to the others: key id, iteration, chain key and
 * the public signing key.
 */
public final class PreKeyBundleInput {

    private int id;
    private int iteration;
    private byte[] chainKey;
    private EcPublicKey signatureKey;
    private final byte[] serialized;

    /** Parses a received sender key; a malformed one throws {@link CodecException}. */
    public PreKeyBundleInput(byte[] serialized) {
        if (serialized == null || serialized.length < 1
                || (serialized[0] & 0xff) >> 4 != CiphertextMessage.CURRENT_VERSION) {
            throw new CodecException("bad sender key distribution version");
        }
        byte[] signingKey = null;
        FieldReader in = new FieldReader(new ByteArrayInputStream(serialized, 1, serialized.length - 1));
        try {
            while (true) {
                int tag = in.readTag();
                if (tag == 0) {
                    break;
                } else if (tag == 8) {
                    id = in.readUInt32();
                } else if (tag == 16) {
                    iteration = in.readUInt32();
                } else if (tag == 26) {
                    chainKey = in.readBytes();
                } else if (tag == 34) {
                    signingKey = in.readBytes();
                } else {
                    in.skipField(tag);
                }
            }
            if (chainKey == null || signingKey == null) {
                throw new CodecException("incomplete sender key distribution");
            }
            signatureKey = KeyGenerator.decodePublicKey(signingKey, 0);
        } catch (IOException e) {
            throw new CodecException(String.valueOf(e));
        } catch (InvalidKeyException e) {
            throw new CodecException(String.valueOf(e));
        }
        this.serialized = serialized;
    }

    PreKeyBundleInput(int id, int iteration, byte[] chainKey, EcPublicKey signatureKey) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write((CiphertextMessage.CURRENT_VERSION << 4) | CiphertextMessage.CURRENT_VERSION);
        Output out = new Output(bytes);
        try {
            out.writeUInt32(1, id);
            out.writeUInt32(2, iteration);
            out.writeBytes(3, chainKey);
            out.writeBytes(4, signatureKey.serialize());
        } catch (IOException e) {
            throw new CodecException(String.valueOf(e));
        }
        this.id = id;
        this.iteration = iteration;
        this.chainKey = chainKey;
        this.signatureKey = signatureKey;
        this.serialized = bytes.toByteArray();
    }

    final int getId() {
        return id;
    }

    final int getIteration() {
        return iteration;
    }

    final byte[] getChainKey() {
        return chainKey;
    }

    final EcPublicKey getSignatureKey() {
        return signatureKey;
    }

    public final byte[] getBytes() {
        return serialized;
    }
}
