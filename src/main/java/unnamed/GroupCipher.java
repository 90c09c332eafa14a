package unnamed;

import javax.crypto.Cipher;

/**
 * Encrypts our messages to a group with our sender key, and decrypts the
 * members' messages with theirs.
 */
public final class GroupCipher {

    private static final int MAX_MESSAGE_KEYS = 2000;

    private final SenderKeyStore store;
    private final SenderKeyName senderKeyName;

    public GroupCipher(SenderKeyStore store, SenderKeyName senderKeyName) {
        this.store = store;
        this.senderKeyName = senderKeyName;
    }

    public final byte[] encrypt(byte[] plaintext) throws InvalidKeyException {
        synchronized (store) {
            SenderKeyData record = store.loadKey(senderKeyName);
            SenderKeyState state = record.getSenderKeyState();
            if (state == null || state.getSigningKeyPrivate() == null) {
                throw new InvalidKeyException("no sender key for " + senderKeyName);
            }
            SenderMessageKey messageKey = state.getSenderMessageKey();
            byte[] ciphertext = SessionBuilder.aesCbc(Cipher.ENCRYPT_MODE, messageKey.getCipherKey(), messageKey.getIv(), plaintext);
            if (ciphertext == null) {
                throw new InvalidKeyException("encryption failed");
            }
            SenderKeyMessage message = new SenderKeyMessage(state.getKeyId(), messageKey.getIteration(), ciphertext,
                    state.getSigningKeyPrivate());
            state.advance();
            store.storeKey(senderKeyName, record);
            return message.serialize();
        }
    }

    public final byte[] decrypt(byte[] senderKeyMessageBytes, DecryptCallback callback)
            throws InvalidKeyException, DuplicateMessageException, InvalidMessageException, NoSessionException {
        synchronized (store) {
            SenderKeyData record = store.loadKey(senderKeyName);
            if (record.isEmpty()) {
                throw new NoSessionException("no sender key for " + senderKeyName);
            }
            SenderKeyMessage message = new SenderKeyMessage(senderKeyMessageBytes);
            SenderKeyState state = record.getSenderKeyState(message.getKeyId());
            if (state == null) {
                throw new InvalidKeyException("no sender key with id " + message.getKeyId());
            }
            message.verifySignature(state.getSigningKeyPublic());
            SenderMessageKey messageKey = getSenderKey(state, message.getIteration());
            byte[] plaintext = SessionBuilder.aesCbc(Cipher.DECRYPT_MODE, messageKey.getCipherKey(), messageKey.getIv(),
                    message.getCiphertext());
            if (plaintext == null) {
                throw new InvalidMessageException("bad ciphertext");
            }
            if (callback != null) {
                callback.deliver(plaintext);
            }
            store.storeKey(senderKeyName, record);
            return plaintext;
        }
    }

    private static SenderMessageKey getSenderKey(SenderKeyState state, int iteration)
            throws DuplicateMessageException, InvalidMessageException {
        if (state.getIteration() > iteration) {
            SenderMessageKey stored = state.removeSenderMessageKey(iteration);
            if (stored == null) {
                throw new DuplicateMessageException("received message with old counter: " + state.getIteration() + " , " + iteration);
            }
            return stored;
        }
        if (iteration - state.getIteration() > MAX_MESSAGE_KEYS) {
            throw new InvalidMessageException("over " + MAX_MESSAGE_KEYS + " messages into the future");
        }
        while (state.getIteration() < iteration) {
            state.addSenderMessageKey(state.getSenderMessageKey());
            state.advance();
        }
        SenderMessageKey result = state.getSenderMessageKey();
        state.advance();
        return result;
    }
}
