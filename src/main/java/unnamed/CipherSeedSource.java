/*
 * Feeds byte blocks from two cipher-based sources into a HashPrng. writeBlocks drains source 0,
 * the IV of a freshly initialized DES/CBC cipher, and then source 1, an RSA encryption of one
 * byte, each until about n bytes or an empty result. initCipher builds the RSA cipher lazily and
 * keeps it in fields guarded by the synchronized writeBlocks. Failures go to Checks and end a
 * source early.
 */
package unnamed;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CipherSeedSource {
    /**
     * Set before the first setup attempt, so a failed setup is not retried until encryptBlock
     * clears it.
     */
    private boolean initialized = false;
    private Cipher cipher;

    /**
     * Returns the total bytes mixed across both sources, and each source may overshoot n by up to
     * one block. With n = 20, 8-byte IVs give 3 blocks (24 bytes), and a 128-byte RSA output gives
     * one 124-byte block, so the result is 148.
     */
    public final synchronized int writeBlocks(int n, HashPrng hashPrng) {
        int result = 0;
        try {
            for (int i = 0; i < 2; ++i) {
                int total = 0;
                byte[] block;
                while (total < n && (block = generateBlock(i)) != null && block.length != 0) {
                    hashPrng.mixBytes(block);
                    total += block.length;
                    result += block.length;
                }
            }
        }
        catch (Throwable e) {
            Checks.check(7830629163295694255L, new Object[] {"" + e}, e);
        }
        return result;
    }

    private byte[] generateBlock(int type) {
        try {
            switch (type) {
                case 0: {
                    return generateDesIv();
                }
                case 1: {
                    return encryptBlock();
                }
            }
            return null;
        }
        catch (Throwable e) {
            Checks.check(2064829102724797821L, new Object[] {"" + type, "" + e}, e);
            return null;
        }
    }

    private boolean initCipher() {
        try {
            if (!this.initialized) {
                this.initialized = true;
                Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1PADDING");
                if (cipher == null) {
                    return false;
                }
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                if (!Checks.check(-4612755849655633837L, new Object[0], keyFactory != null)) {
                    return false;
                }
                byte[] keyBytes = AppUtils.readResource("/dummy.der", 160, true);
                if (!Checks.check(-4777557860773604322L, new Object[0], keyBytes != null)) {
                    return false;
                }
                PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
                if (!Checks.check(5194227883177864264L, new Object[0], key != null)) {
                    return false;
                }
                // Mode 1 is Cipher.ENCRYPT_MODE.
                cipher.init(1, key);
                this.cipher = cipher;
            }
        }
        catch (Throwable e) {
            Checks.check(-6375362451337324476L, new Object[] {"" + e}, e);
        }
        // A failed earlier attempt leaves cipher null, so later calls report false until
        // encryptBlock resets the flag.
        return this.cipher != null;
    }

    private byte[] encryptBlock() {
        if (!initCipher()) {
            return null;
        }
        byte[] data = new byte[128];
        int size;
        try {
            // PKCS#1 encryption padding is randomized, so encrypting the same single zero byte
            // gives a different block each time.
            size = this.cipher.doFinal(new byte[1], 0, 1, data, 0);
        }
        catch (Throwable e) {
            // Clearing both fields makes the next call run the full setup again.
            this.initialized = false;
            this.cipher = null;
            Checks.check(4986206821806551989L, new Object[] {"" + e}, e);
            return null;
        }
        if (!Checks.check(7674093600371904924L, new Object[0], size > 4)) {
            return null;
        }
        // The first 4 output bytes are dropped, so 128 bytes written gives a 124-byte block.
        size -= 4;
        byte[] result = new byte[size];
        System.arraycopy(data, 4, result, 0, size);
        return result;
    }

    private static byte[] generateDesIv() {
        if (PlatformDetector.detectAshaPlatform()) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            // The key only initializes the cipher; the generated IV is the result.
            byte[] keyData = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
            cipher.init(1, new SecretKeySpec(keyData, 0, keyData.length, "DES"));
            return cipher.getIV();
        }
        catch (Throwable e) {
            Checks.check(-8670723827852923509L, new Object[] {"" + e}, e);
            return null;
        }
    }
}
