package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A group message: version byte, key id, iteration and ciphertext, signed with
 * the sender key's signing key.
 */
public final class SenderKeyMessage implements CiphertextMessage {

    private static final int SIGNATURE_LENGTH = 64;

    private int keyId;
    private int iteration;
    private byte[] ciphertext;
    private final byte[] serialized;

    SenderKeyMessage(byte[] serialized) throws InvalidMessageException {
        if (serialized == null || serialized.length < 1 + SIGNATURE_LENGTH) {
            throw new InvalidMessageException("sender key message too short");
        }
        int version = (serialized[0] & 0xff) >> 4;
        if (version != CURRENT_VERSION) {
            throw new InvalidMessageException("unknown version: " + version);
        }
        FieldReader in = new FieldReader(new ByteArrayInputStream(serialized, 1, serialized.length - 1 - SIGNATURE_LENGTH));
        try {
            while (true) {
                int tag = in.readTag();
                if (tag == 0) {
                    break;
                } else if (tag == 8) {
                    keyId = in.readUInt32();
                } else if (tag == 16) {
                    iteration = in.readUInt32();
                } else if (tag == 26) {
                    ciphertext = in.readBytes();
                } else {
                    in.skipField(tag);
                }
            }
        } catch (IOException e) {
            throw new InvalidMessageException(String.valueOf(e));
        }
        if (ciphertext == null) {
            throw new InvalidMessageException("incomplete sender key message");
        }
        this.serialized = serialized;
    }

    SenderKeyMessage(int keyId, int iteration, byte[] ciphertext, EcSecretKey signatureKey) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write((CURRENT_VERSION << 4) | CURRENT_VERSION);
        Output out = new Output(bytes);
        try {
            out.writeUInt32(1, keyId);
            out.writeUInt32(2, iteration);
            out.writeBytes(3, ciphertext);
        } catch (IOException e) {
            throw new CodecException(String.valueOf(e));
        }
        byte[] message = bytes.toByteArray();
        this.serialized = ByteUtils.concat(message, KeyGenerator.calculateSignature(signatureKey, message));
        this.keyId = keyId;
        this.iteration = iteration;
        this.ciphertext = ciphertext;
    }

    final int getKeyId() {
        return keyId;
    }

    final int getIteration() {
        return iteration;
    }

    final byte[] getCiphertext() {
        return ciphertext;
    }

    final void verifySignature(EcPublicKey signatureKey) throws InvalidMessageException {
        byte[][] parts = ByteUtils.split(serialized, serialized.length - SIGNATURE_LENGTH, SIGNATURE_LENGTH);
        if (!KeyGenerator.verifySignature(signatureKey, parts[0], parts[1])) {
            throw new InvalidMessageException("invalid signature");
        }
    }

    public final byte[] serialize() {
        return serialized;
    }

    public final int getType() {
        return SENDERKEY_TYPE;
    }
}
