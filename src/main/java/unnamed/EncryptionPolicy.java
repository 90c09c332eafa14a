package unnamed;

/** Which messages carry media whose keys and location go inside the encrypted payload. */
public final class EncryptionPolicy {

    /** Images, audio, video and documents. */
    public static boolean hasMedia(Message message) {
        switch (message.mediaType) {
            case 1:
            case 2:
            case 3:
            case 9:
                return true;
            default:
                return false;
        }
    }
}
