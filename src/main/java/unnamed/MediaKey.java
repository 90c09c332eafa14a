package unnamed;

/**
 * The key that the references of an uploaded media file are made with (the
 * HMAC key of {@link EncryptedMediaMessage}'s hash list).
 */
public final class MediaKey {

    private final byte[] keyBytes;

    MediaKey(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    public final byte[] getKeyBytes() {
        return this.keyBytes;
    }
}
