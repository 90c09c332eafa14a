/*
 * Holds one process-wide CryptoProvider. getProvider throws IllegalStateException until
 * setProvider has been given a non-null provider.
 */
package unnamed;

public final class CryptoUtil {

    private static CryptoProvider provider = null;

    public static void setProvider(CryptoProvider cryptoUtil) {
        CryptoUtil.provider = cryptoUtil;
    }

    public static CryptoProvider getProvider() {
        if(provider == null) {
            throw new IllegalStateException("No provider configured!");
        }
        return provider;
    }

}
