package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Makes our keys: the identity and registration id if there are none yet, a
 * signed pre-key and a full set of one-time pre-keys, and uploads them.
 */
final class GenKeysTask extends SendTask {

    private final KeyManager owner;

    GenKeysTask(KeyManager owner, String name) {
        super(name);
        this.owner = owner;
    }

    public final boolean run() {
        Config store = KeyManager.getStore(owner);
        try {
            IdentityKeyPair identityKeyPair = store.getIdentityKeyPair();
            if (identityKeyPair == null) {
                KeyPair keyPair = KeyGenerator.generateKeyPair();
                identityKeyPair = new IdentityKeyPair(new EcPrivateKey(keyPair.getPublicKey()), keyPair.getPrivateKey());
                // registration ids are 1..16380
                int registrationId = HashPrng.create("SHA256PRNG").nextInt(16380) + 1;
                store.storeIdentityKeyPair(identityKeyPair, registrationId);
            }
            if (store.getIdentityStore().generatePreKey("self", identityKeyPair) != null) {
                KeyManager.scheduleRotationStatic(owner);
            }
            store.getPreKeyStore().commitGenerated(0, 200);
            // the keys are kept in the files of store version 4 (LicenseStore.isVersionAtLeast4)
            PrivacyStore.set(80, 4);
        } catch (IOException e) {
            AppUtils.logEntry(4489325012763408861L, new Object[] { String.valueOf(e) });
        } catch (RecordStoreException e) {
            AppUtils.logEntry(4489325012763408861L, new Object[] { String.valueOf(e) });
        } finally {
            KeyManager.clearKeyGenPending(owner, false);
        }
        KeyManager.sendPreKeysToServerFor(owner);
        return true;
    }
}
