package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The state of a session with one contact: both identity keys, the root key,
 * our sending chain, the receiving chains, and while the contact has not yet
 * answered, the pre-key message data that goes with every message we send.
 */
public final class SessionState implements ByteStreamable {

    private static final int MAX_RECEIVER_CHAINS = 5;

    private int sessionVersion;
    private byte[] localIdentityKey;
    private byte[] remoteIdentityKey;
    private byte[] rootKey;
    private int previousCounter;
    private ChainState senderChain;
    private final Vector receiverChains = new Vector();
    private boolean hasPendingPreKey;
    private int pendingPreKeyId = -1;
    private int pendingSignedPreKeyId;
    private byte[] pendingBaseKey;
    private int remoteRegistrationId;
    private int localRegistrationId;
    private byte[] aliceBaseKey;

    public SessionState() {
    }

    /** A copy to work on, so that a failed decryption leaves the stored state as it was. */
    final SessionState copy() {
        SessionState copy = new SessionState();
        ByteCodec.fromBytes(ByteCodec.toBytes(this), copy);
        return copy;
    }

    /** The contact's identity key as serialized, or null while there is no session. */
    public final byte[] getKeyBytes() {
        return remoteIdentityKey;
    }

    final int getSessionVersion() {
        return sessionVersion == 0 ? CiphertextMessage.CURRENT_VERSION : sessionVersion;
    }

    final void setSessionVersion(int sessionVersion) {
        this.sessionVersion = sessionVersion;
    }

    final EcPrivateKey getLocalIdentityKey() {
        return decodeIdentity(localIdentityKey);
    }

    final void setLocalIdentityKey(EcPrivateKey key) {
        this.localIdentityKey = key.toBytes();
    }

    final EcPrivateKey getRemoteIdentityKey() {
        return remoteIdentityKey == null ? null : decodeIdentity(remoteIdentityKey);
    }

    final void setRemoteIdentityKey(EcPrivateKey key) {
        this.remoteIdentityKey = key.toBytes();
    }

    private static EcPrivateKey decodeIdentity(byte[] bytes) {
        try {
            return new EcPrivateKey(bytes, 0);
        } catch (InvalidKeyException e) {
            throw new IoRuntimeException(e);
        }
    }

    final RatchetRoot getRootKey(KeyDerivation kdf) {
        return new RatchetRoot(kdf, rootKey);
    }

    final void setRootKey(RatchetRoot root) {
        this.rootKey = root.getRootKey();
    }

    final int getPreviousCounter() {
        return previousCounter;
    }

    final void setPreviousCounter(int previousCounter) {
        this.previousCounter = previousCounter;
    }

    final boolean hasSenderChain() {
        return senderChain != null;
    }

    final KeyPair getSenderRatchetKeyPair() {
        return new KeyPair(senderChain.getRatchetKey(), KeyGenerator.decodePrivateKey(senderChain.ratchetPrivateKey));
    }

    final EcPublicKey getSenderRatchetKey() {
        return senderChain.getRatchetKey();
    }

    final MessageChainKey getSenderChainKey(KeyDerivation kdf) {
        return senderChain.getChainKey(kdf);
    }

    final void setSenderChain(KeyPair ratchetKeyPair, MessageChainKey chainKey) {
        this.senderChain = new ChainState(ratchetKeyPair.getPublicKey(), ratchetKeyPair.getPrivateKey(), chainKey);
    }

    final void setSenderChainKey(MessageChainKey chainKey) {
        senderChain.setChainKey(chainKey);
    }

    final ChainState getReceiverChain(EcPublicKey ratchetKey) {
        for (int i = 0; i < receiverChains.size(); i++) {
            ChainState chain = (ChainState) receiverChains.elementAt(i);
            if (chain.isFor(ratchetKey)) {
                return chain;
            }
        }
        return null;
    }

    final void addReceiverChain(EcPublicKey ratchetKey, MessageChainKey chainKey) {
        receiverChains.addElement(new ChainState(ratchetKey, null, chainKey));
        if (receiverChains.size() > MAX_RECEIVER_CHAINS) {
            receiverChains.removeElementAt(0);
        }
    }

    final void setPendingPreKey(int preKeyId, int signedPreKeyId, EcPublicKey baseKey) {
        this.hasPendingPreKey = true;
        this.pendingPreKeyId = preKeyId;
        this.pendingSignedPreKeyId = signedPreKeyId;
        this.pendingBaseKey = baseKey.serialize();
    }

    final boolean hasPendingPreKey() {
        return hasPendingPreKey;
    }

    final int getPendingPreKeyId() {
        return pendingPreKeyId;
    }

    final int getPendingSignedPreKeyId() {
        return pendingSignedPreKeyId;
    }

    final EcPublicKey getPendingBaseKey() {
        try {
            return KeyGenerator.decodePublicKey(pendingBaseKey, 0);
        } catch (InvalidKeyException e) {
            throw new IoRuntimeException(e);
        }
    }

    final void clearPendingPreKey() {
        this.hasPendingPreKey = false;
        this.pendingPreKeyId = -1;
        this.pendingBaseKey = null;
    }

    final int getRemoteRegistrationId() {
        return remoteRegistrationId;
    }

    final void setRemoteRegistrationId(int id) {
        this.remoteRegistrationId = id;
    }

    final int getLocalRegistrationId() {
        return localRegistrationId;
    }

    final void setLocalRegistrationId(int id) {
        this.localRegistrationId = id;
    }

    final byte[] getAliceBaseKey() {
        return aliceBaseKey;
    }

    final void setAliceBaseKey(byte[] aliceBaseKey) {
        this.aliceBaseKey = aliceBaseKey;
    }

    public final void writeTo(Output out) throws IOException {
        out.writeUInt32(1, sessionVersion);
        out.writeBytes(2, localIdentityKey);
        out.writeBytes(3, remoteIdentityKey);
        out.writeBytes(4, rootKey);
        out.writeUInt32(5, previousCounter);
        out.writeMessage(6, senderChain);
        for (int i = 0; i < receiverChains.size(); i++) {
            out.writeMessage(7, (ChainState) receiverChains.elementAt(i));
        }
        if (hasPendingPreKey) {
            out.writeInt64(8, pendingPreKeyId);
            out.writeUInt32(9, pendingSignedPreKeyId);
            out.writeBytes(10, pendingBaseKey);
        }
        out.writeUInt32(11, remoteRegistrationId);
        out.writeUInt32(12, localRegistrationId);
        out.writeBytes(13, aliceBaseKey);
    }

    public final void readFrom(FieldReader in) throws IOException {
        while (true) {
            int tag = in.readTag();
            switch (tag) {
                case 0:
                    return;
                case 8:
                    sessionVersion = in.readUInt32();
                    break;
                case 18:
                    localIdentityKey = in.readBytes();
                    break;
                case 26:
                    remoteIdentityKey = in.readBytes();
                    break;
                case 34:
                    rootKey = in.readBytes();
                    break;
                case 40:
                    previousCounter = in.readUInt32();
                    break;
                case 50:
                    senderChain = new ChainState();
                    in.readMessage(senderChain);
                    break;
                case 58:
                    ChainState chain = new ChainState();
                    in.readMessage(chain);
                    receiverChains.addElement(chain);
                    break;
                case 64:
                    hasPendingPreKey = true;
                    pendingPreKeyId = (int) in.readInt64();
                    break;
                case 72:
                    pendingSignedPreKeyId = in.readUInt32();
                    break;
                case 82:
                    pendingBaseKey = in.readBytes();
                    break;
                case 88:
                    remoteRegistrationId = in.readUInt32();
                    break;
                case 96:
                    localRegistrationId = in.readUInt32();
                    break;
                case 106:
                    aliceBaseKey = in.readBytes();
                    break;
                default:
                    in.skipField(tag);
            }
        }
    }
}
