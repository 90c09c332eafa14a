package unnamed;

import java.security.GeneralSecurityException;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session with one contact: sets it up from the contact's pre-key bundle
 * or from the contact's first (pre-key) message, and encrypts and decrypts
 * with the double ratchet. Message bodies are AES-CBC with keys from the
 * chain keys.
 */
public final class SessionBuilder {

    private static final int MAX_MESSAGE_KEYS = ChainState.MAX_MESSAGE_KEYS;

    private final SignalStore store;
    private final ProtocolAddress remoteAddress;
    private final KeyDerivation kdf = new KeyDerivation();

    public SessionBuilder(SignalStore store, ProtocolAddress remoteAddress) {
        this.store = store;
        this.remoteAddress = remoteAddress;
    }

    /**
     * Sets up a session from the contact's pre-keys as fetched from the server
     * (the bundle's fields in the order of its constructor: registration id,
     * device, one-time pre-key id and key, signed pre-key id and key, the
     * signature of the signed pre-key, identity key).
     */
    public final void process(PreKeyBundle bundle) throws InvalidKeyException, UntrustedIdentityException {
        EcPrivateKey theirIdentityKey = bundle.getKyberRecord();
        if (!store.containsSession(remoteAddress.getName(), theirIdentityKey)) {
            throw new UntrustedIdentityException(remoteAddress.getName());
        }
        EcPublicKey theirSignedPreKey = bundle.getKyberPublicKey();
        if (theirSignedPreKey == null
                || !KeyGenerator.verifySignature(theirIdentityKey.getPoint(), theirSignedPreKey.serialize(), bundle.getSignature())) {
            throw new InvalidKeyException("invalid signature on the signed pre-key");
        }
        EcPublicKey theirOneTimePreKey = bundle.getIdentityKey();

        SessionRecord record = store.loadSession(remoteAddress);
        IdentityKeyPair ourIdentityKey = store.getIdentityKeyPair();
        KeyPair ourBaseKey = KeyGenerator.generateKeyPair();
        KeyPair ourRatchetKey = KeyGenerator.generateKeyPair();

        byte[] secrets = ByteUtils.concat(discontinuity(),
                KeyGenerator.calculateAgreement(theirSignedPreKey, ourIdentityKey.getPrivateKey()),
                KeyGenerator.calculateAgreement(theirIdentityKey.getPoint(), ourBaseKey.getPrivateKey()));
        secrets = ByteUtils.concat(secrets, KeyGenerator.calculateAgreement(theirSignedPreKey, ourBaseKey.getPrivateKey()));
        if (theirOneTimePreKey != null) {
            secrets = ByteUtils.concat(secrets, KeyGenerator.calculateAgreement(theirOneTimePreKey, ourBaseKey.getPrivateKey()));
        }
        DerivedKeys derived = new DerivedKeys(kdf.deriveSecrets(secrets, "WhisperText".getBytes(), 64));
        RatchetRoot root = new RatchetRoot(kdf, derived.getRootKey());
        Pair sending = root.deriveSession(theirSignedPreKey, ourRatchetKey);

        SessionState state = new SessionState();
        state.setSessionVersion(CiphertextMessage.CURRENT_VERSION);
        state.setRemoteIdentityKey(theirIdentityKey);
        state.setLocalIdentityKey(ourIdentityKey.getKey());
        state.addReceiverChain(theirSignedPreKey, new MessageChainKey(kdf, derived.getChainKey(), 0));
        state.setSenderChain(ourRatchetKey, (MessageChainKey) sending.second());
        state.setRootKey((RatchetRoot) sending.first());
        state.setPendingPreKey(theirOneTimePreKey != null ? bundle.getSignedPreKeyId() : -1,
                bundle.getKyberPreKeyId(), ourBaseKey.getPublicKey());
        state.setLocalRegistrationId(store.getRegistrationId());
        state.setRemoteRegistrationId(bundle.getPreKeyId());
        state.setAliceBaseKey(ourBaseKey.getPublicKey().serialize());

        record.promoteState(state);
        store.storeSession(remoteAddress, record);
        store.storeSession(remoteAddress.getName(), theirIdentityKey);
    }

    /** Encrypts with the session, which must exist. */
    public final CiphertextMessage encrypt(byte[] plaintext) {
        SessionRecord record = store.loadSession(remoteAddress);
        SessionState state = record.getState();
        MessageChainKey chainKey = state.getSenderChainKey(kdf);
        MessageKeys messageKeys = chainKey.getMessageKeys();
        byte[] ciphertext = aesCbc(Cipher.ENCRYPT_MODE, messageKeys.getCipherKey(), messageKeys.getIv(), plaintext);
        int version = state.getSessionVersion();

        CiphertextMessage message = new WhisperMessage(version, messageKeys.getMacKey(), state.getSenderRatchetKey(),
                chainKey.getIndex(), state.getPreviousCounter(), ciphertext,
                state.getLocalIdentityKey(), state.getRemoteIdentityKey());
        if (state.hasPendingPreKey()) {
            message = new PreKeyWhisperMessage(version, state.getLocalRegistrationId(), state.getPendingPreKeyId(),
                    state.getPendingSignedPreKeyId(), state.getPendingBaseKey(), state.getLocalIdentityKey(),
                    (WhisperMessage) message);
        }
        state.setSenderChainKey(chainKey.getNextChainKey());
        store.storeSession(remoteAddress, record);
        return message;
    }

    /**
     * Decrypts the first message of a session the contact set up from our
     * pre-keys, setting up our side of the session unless this was done by an
     * earlier message of the same set-up.
     */
    public final byte[] decrypt(PreKeyWhisperMessage message, DecryptCallback callback)
            throws RetryableDecryptException, UntrustedIdentityException, DuplicateMessageException {
        SessionRecord record = store.loadSession(remoteAddress);
        int usedPreKeyId = processPreKeyMessage(record, message);
        byte[] plaintext = decrypt(record, message.getWhisperMessage());
        if (callback != null) {
            callback.deliver(plaintext);
        }
        store.storeSession(remoteAddress, record);
        if (usedPreKeyId >= 0) {
            store.removePreKey(usedPreKeyId);
        }
        return plaintext;
    }

    /** Decrypts a message of an existing session. */
    public final byte[] decrypt(WhisperMessage message, DecryptCallback callback)
            throws RetryableDecryptException, UntrustedIdentityException {
        if (!store.hasSession(remoteAddress)) {
            throw new NoSessionException("no session for " + remoteAddress);
        }
        SessionRecord record = store.loadSession(remoteAddress);
        byte[] plaintext;
        try {
            plaintext = decrypt(record, message);
        } catch (DuplicateMessageException e) {
            throw new InvalidMessageException(e.getMessage());
        }
        EcPrivateKey theirIdentityKey = record.getState().getRemoteIdentityKey();
        if (!store.containsSession(remoteAddress.getName(), theirIdentityKey)) {
            throw new UntrustedIdentityException(remoteAddress.getName());
        }
        if (callback != null) {
            callback.deliver(plaintext);
        }
        store.storeSession(remoteAddress, record);
        return plaintext;
    }

    /** Returns the one-time pre-key id used, if it is to be removed once the message is decrypted, else -1. */
    private int processPreKeyMessage(SessionRecord record, PreKeyWhisperMessage message)
            throws InvalidPreKeyException, UntrustedIdentityException {
        EcPrivateKey theirIdentityKey = message.getIdentityKey();
        if (!store.containsSession(remoteAddress.getName(), theirIdentityKey)) {
            throw new UntrustedIdentityException(remoteAddress.getName());
        }
        if (record.hasState(message.getBaseKey().serialize())) {
            return -1;
        }
        KeyPair ourSignedPreKey = store.loadSignedPreKey(message.getSignedPreKeyId()).getKeyPair();
        KeyPair ourOneTimePreKey = null;
        if (message.getPreKeyId() >= 0) {
            ourOneTimePreKey = store.loadPreKey(message.getPreKeyId()).toSessionRecord();
        }
        IdentityKeyPair ourIdentityKey = store.getIdentityKeyPair();
        EcPublicKey theirBaseKey = message.getBaseKey();

        byte[] secrets = ByteUtils.concat(discontinuity(),
                KeyGenerator.calculateAgreement(theirIdentityKey.getPoint(), ourSignedPreKey.getPrivateKey()),
                KeyGenerator.calculateAgreement(theirBaseKey, ourIdentityKey.getPrivateKey()));
        secrets = ByteUtils.concat(secrets, KeyGenerator.calculateAgreement(theirBaseKey, ourSignedPreKey.getPrivateKey()));
        if (ourOneTimePreKey != null) {
            secrets = ByteUtils.concat(secrets, KeyGenerator.calculateAgreement(theirBaseKey, ourOneTimePreKey.getPrivateKey()));
        }
        DerivedKeys derived = new DerivedKeys(kdf.deriveSecrets(secrets, "WhisperText".getBytes(), 64));

        SessionState state = new SessionState();
        state.setSessionVersion(CiphertextMessage.CURRENT_VERSION);
        state.setRemoteIdentityKey(theirIdentityKey);
        state.setLocalIdentityKey(ourIdentityKey.getKey());
        state.setSenderChain(ourSignedPreKey, new MessageChainKey(kdf, derived.getChainKey(), 0));
        state.setRootKey(new RatchetRoot(kdf, derived.getRootKey()));
        state.setLocalRegistrationId(store.getRegistrationId());
        state.setRemoteRegistrationId(message.getRegistrationId());
        state.setAliceBaseKey(theirBaseKey.serialize());

        record.promoteState(state);
        store.storeSession(remoteAddress.getName(), theirIdentityKey);
        return message.getPreKeyId();
    }

    /** Tries the current state, then the earlier ones; the state that decrypts becomes the current one. */
    private byte[] decrypt(SessionRecord record, WhisperMessage message)
            throws InvalidMessageException, NoSessionException, DuplicateMessageException {
        if (record.isEmpty()) {
            throw new NoSessionException("no session for " + remoteAddress);
        }
        SessionState current = record.getState().copy();
        try {
            byte[] plaintext = decrypt(current, message);
            record.setState(current);
            return plaintext;
        } catch (InvalidMessageException e) {
            Vector previousStates = record.getPreviousStates();
            for (int i = 0; i < previousStates.size(); i++) {
                SessionState previous = ((SessionState) previousStates.elementAt(i)).copy();
                try {
                    byte[] plaintext = decrypt(previous, message);
                    previousStates.removeElementAt(i);
                    record.promoteState(previous);
                    return plaintext;
                } catch (InvalidMessageException ignored) {
                    AppUtils.doNothing();
                }
            }
            throw e;
        }
    }

    private byte[] decrypt(SessionState state, WhisperMessage message)
            throws InvalidMessageException, DuplicateMessageException {
        if (!state.hasSenderChain()) {
            throw new InvalidMessageException("uninitialized session");
        }
        if (message.getMessageVersion() != state.getSessionVersion()) {
            throw new InvalidMessageException("message version " + message.getMessageVersion()
                    + " but session version " + state.getSessionVersion());
        }
        EcPublicKey theirEphemeral = message.getSenderRatchetKey();
        ChainState chain = getOrCreateReceiverChain(state, theirEphemeral);
        MessageKeys messageKeys = getOrCreateMessageKeys(chain, message.getCounter());

        message.verifyMac(state.getRemoteIdentityKey(), state.getLocalIdentityKey(), messageKeys.getMacKey());
        byte[] plaintext = aesCbc(Cipher.DECRYPT_MODE, messageKeys.getCipherKey(), messageKeys.getIv(), message.getBody());
        if (plaintext == null) {
            throw new InvalidMessageException("bad ciphertext");
        }
        state.clearPendingPreKey();
        return plaintext;
    }

    /** The receiving chain of the ratchet key; a new ratchet key turns the ratchet: new receiving and sending chains. */
    private ChainState getOrCreateReceiverChain(SessionState state, EcPublicKey theirEphemeral) {
        ChainState chain = state.getReceiverChain(theirEphemeral);
        if (chain != null) {
            return chain;
        }
        RatchetRoot root = state.getRootKey(kdf);
        KeyPair ourEphemeral = state.getSenderRatchetKeyPair();
        Pair receiving = root.deriveSession(theirEphemeral, ourEphemeral);
        KeyPair ourNewEphemeral = KeyGenerator.generateKeyPair();
        Pair sending = ((RatchetRoot) receiving.first()).deriveSession(theirEphemeral, ourNewEphemeral);

        state.setRootKey((RatchetRoot) sending.first());
        state.addReceiverChain(theirEphemeral, (MessageChainKey) receiving.second());
        state.setPreviousCounter(Math.max(state.getSenderChainKey(kdf).getIndex() - 1, 0));
        state.setSenderChain(ourNewEphemeral, (MessageChainKey) sending.second());
        return state.getReceiverChain(theirEphemeral);
    }

    private MessageKeys getOrCreateMessageKeys(ChainState chain, int counter)
            throws InvalidMessageException, DuplicateMessageException {
        MessageChainKey chainKey = chain.getChainKey(kdf);
        if (chainKey.getIndex() > counter) {
            MessageKeys stored = chain.removeMessageKeys(counter);
            if (stored == null) {
                throw new DuplicateMessageException("received message with old counter: " + chainKey.getIndex() + " , " + counter);
            }
            return stored;
        }
        if (counter - chainKey.getIndex() > MAX_MESSAGE_KEYS) {
            throw new InvalidMessageException("over " + MAX_MESSAGE_KEYS + " messages into the future");
        }
        while (chainKey.getIndex() < counter) {
            chain.addMessageKeys(chainKey.getMessageKeys());
            chainKey = chainKey.getNextChainKey();
        }
        chain.setChainKey(chainKey.getNextChainKey());
        return chainKey.getMessageKeys();
    }

    private static byte[] discontinuity() {
        byte[] bytes = new byte[32];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) 0xFF;
        }
        return bytes;
    }

    /** AES-CBC with PKCS#5 padding; null if the input does not decrypt. */
    static byte[] aesCbc(int mode, byte[] key, byte[] iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, 0, key.length, "AES"), new IvParameterSpec(iv, 0, iv.length));
            byte[] output = new byte[input.length + 16];
            int length = cipher.doFinal(input, 0, input.length, output, 0);
            byte[] result = new byte[length];
            System.arraycopy(output, 0, result, 0, length);
            return result;
        } catch (GeneralSecurityException e) {
            AppUtils.logEntry(-3018260147530584311L, new Object[] { String.valueOf(e) });
            return null;
        }
    }
}
