package unnamed;

/**
 * An encrypted message as it is sent: a whisper message, a pre-key message
 * (a whisper message with what the recipient needs to set up the session) or
 * a group sender-key message.
 */
public interface CiphertextMessage {

    public static final int CURRENT_VERSION = 3;

    public static final int WHISPER_TYPE = 2;
    public static final int PREKEY_TYPE = 3;
    public static final int SENDERKEY_TYPE = 4;

    public byte[] serialize();

    public int getType();
}
