package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;

/**
 * The end-to-end store of an account: our identity and registration id, the
 * sessions and identity keys of contacts (in {@link E2ECache}), our one-time
 * and signed pre-keys and the group sender keys, with the paths and magic
 * bytes of their files.
 */
public final class Config implements SignalStore {

    /** Magic bytes at the start of the identity and session files. */
    public static final byte[] magic = { 'W', 'A', 'A', 'X' };
    public static final int magicLength = magic.length;

    /** Magic bytes at the start of the pre-key files. */
    public static final byte[] fileMagic = { 'W', 'A', 'P', 'K' };
    public static final int fileMagicLength = fileMagic.length;

    /** The device slots a contact's sessions are kept in. */
    public static final int[] storeIds = { 0 };

    private static final String SESSION_PREFIX = "ax_sess";
    private static final String SELF = "self";

    private final String accountName;
    private final E2ECache cache;
    private final PreKeyStore preKeyStore;
    private final PreKeyStore2 signedPreKeyStore;
    private final FileSenderKeyStore senderKeyStore;

    public Config(String accountName) {
        AppUtils.mkdir(storageDir(0));
        this.accountName = accountName;
        this.cache = new E2ECache();
        this.preKeyStore = new PreKeyStore(accountName, 0);
        this.signedPreKeyStore = new PreKeyStore2(getFilePath(SELF, 0));
        this.senderKeyStore = new FileSenderKeyStore();
    }

    public static ProtocolAddress toProtocolAddress(String jid) {
        return new ProtocolAddress(jid, 0);
    }

    /** The directory of the key files of the account slot. */
    public static String storageDir(int slot) {
        StringBuffer path = new StringBuffer().append(AppConstants.privateDirectory).append("axolotl/");
        if (slot > 0) {
            path.append(slot).append('/');
        }
        return path.toString();
    }

    public static String buildPath(String dir, String prefix, String jid) {
        return new StringBuffer().append(dir).append(prefix).append(jid).toString();
    }

    /** The file of the session with id in the device slot; for "self" our identity and registration id. */
    public static String getFilePath(String id, int store) {
        return buildPath(storageDir(0), new StringBuffer().append(SESSION_PREFIX).append(store).append('_').toString(), id);
    }

    /** The file of a contact's identity key. */
    public static String getIdentityFilePath(String id) {
        return buildPath(storageDir(0), "ax_id_", id);
    }

    /** Deletes the sessions with all contacts; our identity stays. */
    public static void clearSessions() {
        AppUtils.deleteMatchingFilesExceptName(storageDir(0), SESSION_PREFIX + "*",
                new StringBuffer().append(SESSION_PREFIX).append(0).append('_').append(SELF).toString());
    }

    public final PreKeyStore getPreKeyStore() {
        return preKeyStore;
    }

    /** The store of our signed pre-keys. */
    public final PreKeyStore2 getIdentityStore() {
        return signedPreKeyStore;
    }

    public final FileSenderKeyStore getSenderKeyStore() {
        return senderKeyStore;
    }

    public final E2ECache getSessionStore() {
        return cache;
    }

    public final void clearCaches() {
        cache.reset();
        senderKeyStore.clearCaches();
    }

    /** Writes our new identity and registration id. */
    public final void storeIdentityKeyPair(IdentityKeyPair identityKeyPair, int registrationId) throws IOException {
        FileConnection fileConnection = null;
        DataOutputStream dataOutputStream = null;
        try {
            fileConnection = AppUtils.openFileConnection(getFilePath(SELF, 0), 3);
            if (!fileConnection.exists()) {
                fileConnection.create();
            } else {
                fileConnection.truncate(0L);
            }
            dataOutputStream = fileConnection.openDataOutputStream();
            dataOutputStream.write(magic);
            dataOutputStream.writeByte(1);
            cache.writeHeader(dataOutputStream, true, identityKeyPair.getKey().toBytes(),
                    identityKeyPair.getPrivateKey().serialize(), System.currentTimeMillis());
            dataOutputStream.writeInt(registrationId);
            dataOutputStream.flush();
        } finally {
            AppUtils.closeOutput(dataOutputStream);
            AppUtils.closeConnection(fileConnection);
        }
        cache.reset();
    }

    public final int getRegistrationId() {
        return cache.readStoredVersion(SELF);
    }

    public final IdentityKeyPair getIdentityKeyPair() {
        return cache.loadRecord(SELF);
    }

    /** Our identity for "self", else the contact's identity key (without a private key), or null. */
    public final IdentityKeyPair getIdentity(String id) {
        if (SELF.equals(id)) {
            return getIdentityKeyPair();
        }
        EcPrivateKey key = cache.loadIdentity(id).getKey();
        return key != null ? new IdentityKeyPair(key, null) : null;
    }

    /** Saves a contact's identity key. */
    public final void storeSession(String address, EcPrivateKey identityKey) {
        cache.saveRecord(address, identityKey);
    }

    /** Whether the identity key is trusted for the contact. */
    public final boolean containsSession(String address, EcPrivateKey identityKey) {
        return E2ECache.acknowledge(address);
    }

    public final SessionRecord loadSession(ProtocolAddress address) {
        return cache.loadBlob(address.getName(), address.getDeviceId());
    }

    public final void storeSession(ProtocolAddress address, SessionRecord record) {
        cache.saveBlob(address.getName(), address.getDeviceId(), record);
    }

    public final boolean hasSession(ProtocolAddress address) {
        return cache.hasBlob(address.getName(), address.getDeviceId());
    }

    public final SerializedSession loadPreKey(int preKeyId) throws InvalidPreKeyException {
        return preKeyStore.getPrekey(preKeyId);
    }

    public final boolean containsPreKey(int preKeyId) {
        return preKeyStore.hasPrekey(preKeyId);
    }

    public final void removePreKey(int preKeyId) {
        preKeyStore.removePrekey(preKeyId);
    }

    public final SignedPreKey2 loadSignedPreKey(int signedPreKeyId) throws InvalidPreKeyException {
        return signedPreKeyStore.loadPreKey(accountName, signedPreKeyId);
    }
}
