package unnamed;

/**
 * Makes the {@link MediaKey} of an encrypted media file.
 */
public final class MediaKeyFactory {

    private static final byte[] INFO = AppUtils.encodeUtf8("WhatsApp Media Reference Key", false);

    /**
     * @param fileHash SHA-256 of the encrypted file
     * @param mediaKey the key the file was encrypted with
     */
    public static MediaKey create(byte[] fileHash, byte[] mediaKey) {
        return new MediaKey(new KeyDerivation().deriveSecrets(mediaKey, fileHash, INFO, 32));
    }
}
