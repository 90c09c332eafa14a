package unnamed;

import org.whispersystems.curve25519.Curve25519KeyPair;

/**
 * Curve25519 key pairs, agreement and signatures.
 */
public final class KeyGenerator {

    public static KeyPair generateKeyPair() {
        return generateKeyPair(RandomRegistry.get());
    }

    static KeyPair generateKeyPair(HashPrngSource source) {
        Curve25519KeyPair pair = source.getCurve().generateKeyPair();
        return new KeyPair(new EcPublicKey(pair.getPublicKey()), new EcSecretKey(pair.getPrivateKey()));
    }

    public static EcPublicKey decodePublicKey(byte[] bytes, int offset) throws InvalidKeyException {
        if (bytes == null || bytes.length - offset < 1) {
            throw new InvalidKeyException("no key type identifier");
        }
        int type = bytes[offset] & 0xff;
        if (type != EcPublicKey.DJB_TYPE) {
            throw new InvalidKeyException("bad key type: " + type);
        }
        if (bytes.length - offset < 33) {
            throw new InvalidKeyException("bad key length: " + (bytes.length - offset));
        }
        byte[] key = new byte[32];
        System.arraycopy(bytes, offset + 1, key, 0, 32);
        return new EcPublicKey(key);
    }

    public static EcSecretKey decodePrivateKey(byte[] bytes) {
        return new EcSecretKey(bytes);
    }

    public static byte[] calculateAgreement(EcPublicKey publicKey, EcSecretKey privateKey) {
        return RandomRegistry.get().getCurve().calculateAgreement(publicKey.getPublicKey(), privateKey.serialize());
    }

    public static byte[] calculateSignature(EcSecretKey signingKey, byte[] message) {
        return RandomRegistry.get().getCurve().calculateSignature(signingKey.serialize(), message);
    }

    public static boolean verifySignature(EcPublicKey signingKey, byte[] message, byte[] signature) {
        if (signature == null || signature.length != 64) {
            return false;
        }
        return RandomRegistry.get().getCurve().verifySignature(signingKey.getPublicKey(), message, signature);
    }
}
