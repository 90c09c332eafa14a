package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The first messages of a session we set up from the contact's pre-keys: a
 * whisper message with our registration id, the ids of the pre-keys we used,
 * our base key and our identity key.
 */
public final class PreKeyWhisperMessage implements CiphertextMessage {

    private final int version;
    private int registrationId;
    private int preKeyId = -1;
    private int signedPreKeyId;
    private EcPublicKey baseKey;
    private EcPrivateKey identityKey;
    private WhisperMessage message;
    private final byte[] serialized;

    public PreKeyWhisperMessage(byte[] serialized) throws InvalidMessageException, InvalidKeyException {
        if (serialized == null || serialized.length < 1) {
            throw new InvalidMessageException("empty pre-key message");
        }
        this.version = (serialized[0] & 0xff) >> 4;
        if (version != CURRENT_VERSION) {
            throw new InvalidMessageException("unknown version: " + version);
        }
        byte[] baseKeyBytes = null;
        byte[] identityKeyBytes = null;
        byte[] messageBytes = null;
        FieldReader in = new FieldReader(new ByteArrayInputStream(serialized, 1, serialized.length - 1));
        try {
            while (true) {
                int tag = in.readTag();
                if (tag == 0) {
                    break;
                }
                switch (tag) {
                    case 8:
                        preKeyId = in.readUInt32();
                        break;
                    case 18:
                        baseKeyBytes = in.readBytes();
                        break;
                    case 26:
                        identityKeyBytes = in.readBytes();
                        break;
                    case 34:
                        messageBytes = in.readBytes();
                        break;
                    case 40:
                        registrationId = in.readUInt32();
                        break;
                    case 48:
                        signedPreKeyId = in.readUInt32();
                        break;
                    default:
                        in.skipField(tag);
                }
            }
        } catch (IOException e) {
            throw new InvalidMessageException(String.valueOf(e));
        }
        if (baseKeyBytes == null || identityKeyBytes == null || messageBytes == null) {
            throw new InvalidMessageException("incomplete pre-key message");
        }
        this.baseKey = KeyGenerator.decodePublicKey(baseKeyBytes, 0);
        this.identityKey = new EcPrivateKey(identityKeyBytes, 0);
        try {
            this.message = new WhisperMessage(messageBytes);
        } catch (InvalidVersionException e) {
            throw new InvalidMessageException(e.getMessage());
        }
        this.serialized = serialized;
    }

    PreKeyWhisperMessage(int version, int registrationId, int preKeyId, int signedPreKeyId, EcPublicKey baseKey,
                         EcPrivateKey identityKey, WhisperMessage message) {
        this.version = version;
        this.registrationId = registrationId;
        this.preKeyId = preKeyId;
        this.signedPreKeyId = signedPreKeyId;
        this.baseKey = baseKey;
        this.identityKey = identityKey;
        this.message = message;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write((version << 4) | CURRENT_VERSION);
        Output out = new Output(bytes);
        try {
            if (preKeyId >= 0) {
                out.writeUInt32(1, preKeyId);
            }
            out.writeUInt32(6, signedPreKeyId);
            out.writeBytes(2, baseKey.serialize());
            out.writeBytes(3, identityKey.toBytes());
            out.writeBytes(4, message.serialize());
            out.writeUInt32(5, registrationId);
        } catch (IOException e) {
            throw new CodecException(String.valueOf(e));
        }
        this.serialized = bytes.toByteArray();
    }

    final int getRegistrationId() {
        return registrationId;
    }

    /** The one-time pre-key used, or -1 if the contact had none left. */
    final int getPreKeyId() {
        return preKeyId;
    }

    final int getSignedPreKeyId() {
        return signedPreKeyId;
    }

    final EcPublicKey getBaseKey() {
        return baseKey;
    }

    final EcPrivateKey getIdentityKey() {
        return identityKey;
    }

    final WhisperMessage getWhisperMessage() {
        return message;
    }

    public final byte[] serialize() {
        return serialized;
    }

    public final int getType() {
        return PREKEY_TYPE;
    }
}
