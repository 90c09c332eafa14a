/*
 * Pluggable source of nonces, current time, Base64 conversion and hashing, installed through
 * CryptoUtil.
 */
package unnamed;

public interface CryptoProvider {

    byte[] generateNonce();

    long currentTime();

    String encodeBase64(byte[] bytes);

    byte[] decodeBase64(String base64);

    public String hashBytes(byte[] bytes);

}
