package unnamed;

/**
 * The "info" that a media key is expanded with (HKDF) into the keys of a
 * media file, one for each kind of media: KeyManager's table.
 */
public final class MediaTypes {

    /** The expansion info for media of the given type (1 image, 2 audio, 3 video, 9 document), null for others. */
    public static byte[] typeDigest(byte mediaType) {
        return KeyManager.typeDigest(mediaType);
    }
}
