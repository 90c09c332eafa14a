package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * One sender key of a group member: its id, the chain (iteration and chain
 * key), the key that signs its messages, and the keys of skipped messages.
 */
public final class SenderKeyState implements ByteStreamable {

    private static final int MAX_MESSAGE_KEYS = 2000;
    private static final byte[] MESSAGE_KEY_SEED = { 0x01 };
    private static final byte[] CHAIN_KEY_SEED = { 0x02 };

    private int keyId;
    private int iteration;
    private byte[] chainKey;
    private byte[] signingKeyPublic;
    private byte[] signingKeyPrivate;
    private final Vector messageKeys = new Vector();

    SenderKeyState() {
    }

    SenderKeyState(int keyId, int iteration, byte[] chainKey, EcPublicKey signingKeyPublic, EcSecretKey signingKeyPrivate) {
        this.keyId = keyId;
        this.iteration = iteration;
        this.chainKey = chainKey;
        this.signingKeyPublic = signingKeyPublic.serialize();
        this.signingKeyPrivate = signingKeyPrivate != null ? signingKeyPrivate.serialize() : null;
    }

    final int getKeyId() {
        return keyId;
    }

    final int getIteration() {
        return iteration;
    }

    final byte[] getChainKey() {
        return chainKey;
    }

    final EcPublicKey getSigningKeyPublic() {
        try {
            return KeyGenerator.decodePublicKey(signingKeyPublic, 0);
        } catch (InvalidKeyException e) {
            throw new IoRuntimeException(e);
        }
    }

    final EcSecretKey getSigningKeyPrivate() {
        return signingKeyPrivate != null ? KeyGenerator.decodePrivateKey(signingKeyPrivate) : null;
    }

    /** The key of the message at the current iteration. */
    final SenderMessageKey getSenderMessageKey() {
        return new SenderMessageKey(iteration, KeyDerivation.mac(chainKey, MESSAGE_KEY_SEED));
    }

    /** Moves the chain one iteration on. */
    final void advance() {
        chainKey = KeyDerivation.mac(chainKey, CHAIN_KEY_SEED);
        iteration++;
    }

    final void addSenderMessageKey(SenderMessageKey key) {
        messageKeys.addElement(key);
        if (messageKeys.size() > MAX_MESSAGE_KEYS) {
            messageKeys.removeElementAt(0);
        }
    }

    final SenderMessageKey removeSenderMessageKey(int iteration) {
        for (int i = 0; i < messageKeys.size(); i++) {
            SenderMessageKey key = (SenderMessageKey) messageKeys.elementAt(i);
            if (key.getIteration() == iteration) {
                messageKeys.removeElementAt(i);
                return key;
            }
        }
        return null;
    }

    public final void writeTo(Output out) throws IOException {
        out.writeUInt32(1, keyId);
        out.writeUInt32(2, iteration);
        out.writeBytes(3, chainKey);
        out.writeBytes(4, signingKeyPublic);
        out.writeBytes(5, signingKeyPrivate);
        for (int i = 0; i < messageKeys.size(); i++) {
            out.writeMessage(6, (SenderMessageKey) messageKeys.elementAt(i));
        }
    }

    public final void readFrom(FieldReader in) throws IOException {
        while (true) {
            int tag = in.readTag();
            switch (tag) {
                case 0:
                    return;
                case 8:
                    keyId = in.readUInt32();
                    break;
                case 16:
                    iteration = in.readUInt32();
                    break;
                case 26:
                    chainKey = in.readBytes();
                    break;
                case 34:
                    signingKeyPublic = in.readBytes();
                    break;
                case 42:
                    signingKeyPrivate = in.readBytes();
                    break;
                case 50:
                    SenderMessageKey key = new SenderMessageKey();
                    in.readMessage(key);
                    messageKeys.addElement(key);
                    break;
                default:
                    in.skipField(tag);
            }
        }
    }
}
