package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * One chain of a session: the ratchet key it belongs to (with its private key
 * for our sending chain), the current chain key and its index, and for a
 * receiving chain the keys of skipped messages.
 */
public final class ChainState implements ByteStreamable {

    static final int MAX_MESSAGE_KEYS = 2000;

    byte[] ratchetKey;
    byte[] ratchetPrivateKey;
    byte[] chainKey;
    int index;
    final Vector messageKeys = new Vector();

    ChainState() {
    }

    ChainState(EcPublicKey ratchetKey, EcSecretKey ratchetPrivateKey, MessageChainKey chainKey) {
        this.ratchetKey = ratchetKey.serialize();
        this.ratchetPrivateKey = ratchetPrivateKey != null ? ratchetPrivateKey.serialize() : null;
        setChainKey(chainKey);
    }

    final void setChainKey(MessageChainKey chainKey) {
        this.chainKey = chainKey.getKey();
        this.index = chainKey.getIndex();
    }

    final MessageChainKey getChainKey(KeyDerivation kdf) {
        return new MessageChainKey(kdf, chainKey, index);
    }

    final EcPublicKey getRatchetKey() {
        try {
            return KeyGenerator.decodePublicKey(ratchetKey, 0);
        } catch (InvalidKeyException e) {
            throw new IoRuntimeException(e);
        }
    }

    final boolean isFor(EcPublicKey key) {
        return !AppUtils.bytesDiffer(ratchetKey, key.serialize());
    }

    final void addMessageKeys(MessageKeys keys) {
        messageKeys.addElement(keys);
        if (messageKeys.size() > MAX_MESSAGE_KEYS) {
            messageKeys.removeElementAt(0);
        }
    }

    /** Takes out and returns the stored keys of the message with the counter, or null. */
    final MessageKeys removeMessageKeys(int counter) {
        for (int i = 0; i < messageKeys.size(); i++) {
            MessageKeys keys = (MessageKeys) messageKeys.elementAt(i);
            if (keys.getCounter() == counter) {
                messageKeys.removeElementAt(i);
                return keys;
            }
        }
        return null;
    }

    public final void writeTo(Output out) throws IOException {
        out.writeBytes(1, ratchetKey);
        if (ratchetPrivateKey != null) out.writeBytes(2, ratchetPrivateKey);
        out.writeBytes(3, chainKey);
        out.writeUInt32(4, index);
        for (int i = 0; i < messageKeys.size(); i++) {
            out.writeMessage(5, (MessageKeys) messageKeys.elementAt(i));
        }
    }

    public final void readFrom(FieldReader in) throws IOException {
        while (true) {
            int tag = in.readTag();
            switch (tag) {
                case 0:
                    return;
                case 10:
                    ratchetKey = in.readBytes();
                    break;
                case 18:
                    ratchetPrivateKey = in.readBytes();
                    break;
                case 26:
                    chainKey = in.readBytes();
                    break;
                case 32:
                    index = in.readUInt32();
                    break;
                case 42:
                    MessageKeys keys = new MessageKeys();
                    in.readMessage(keys);
                    messageKeys.addElement(keys);
                    break;
                default:
                    in.skipField(tag);
            }
        }
    }
}
