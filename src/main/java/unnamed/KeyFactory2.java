package unnamed;

import java.util.Vector;

/**
 * Makes one-time pre-keys and signed pre-keys.
 */
public final class KeyFactory2 {

    /** Makes count pre-keys with ids from start on, wrapping below {@link Limits#MAX_VALUE}. */
    public static Vector generatePreKeys(HashPrng random, int start, int count) {
        HashPrngSource source = new HashPrngSource(random);
        Vector results = new Vector(count);
        start--;
        for (int i = 0; i < count; i++) {
            int id = ((start + i) % (Limits.MAX_VALUE - 1)) + 1;
            results.addElement(new SerializedSession(id, KeyGenerator.generateKeyPair(source)));
        }
        return results;
    }

    public static SignedPreKey2 generateSignedPreKey(HashPrng random, IdentityKeyPair identityKeyPair, int signedPreKeyId)
            throws InvalidKeyException {
        KeyPair keyPair = KeyGenerator.generateKeyPair(new HashPrngSource(random));
        byte[] signature = KeyGenerator.calculateSignature(identityKeyPair.getPrivateKey(), keyPair.getPublicKey().serialize());
        if (signature == null || signature.length != 64) {
            throw new InvalidKeyException("signing failed");
        }
        return new SignedPreKey2(signedPreKeyId, System.currentTimeMillis(), keyPair, signature);
    }
}
