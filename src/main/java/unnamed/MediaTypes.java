package unnamed;

/**
 * The "info" that a media key is expanded with (HKDF) into the keys of a
 * media file, one for each kind of media.
 */
public final class MediaTypes {

    /** The expansion info for media of the given type (1 image, 2 audio, 3 video, 9 document; others: any media). */
    public static byte[] typeDigest(byte mediaType) {
        String info;
        switch (mediaType) {
            case 1:
                info = "WhatsApp Image Keys";
                break;
            case 2:
                info = "WhatsApp Audio Keys";
                break;
            case 3:
                info = "WhatsApp Video Keys";
                break;
            case 9:
                info = "WhatsApp Document Keys";
                break;
            default:
                info = "WhatsApp Media Keys";
        }
        return AppUtils.encodeUtf8(info, false);
    }
}
