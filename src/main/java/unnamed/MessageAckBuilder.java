package unnamed;

/**
 * The keys of a media file, expanded (HKDF) from its media key with the
 * info of its media type: iv, cipher key, mac key and the reference key
 * that is sent to the media server to acknowledge a file the phone can not
 * show.
 */
final class MessageAckBuilder {

    private static final int EXPANDED_LENGTH = 112;
    private static final int REF_KEY_OFFSET = 80;

    private final byte[] expanded;

    private MessageAckBuilder(byte[] expanded) {
        this.expanded = expanded;
    }

    public static MessageAckBuilder build(byte[] mediaKey, byte[] typeInfo) {
        if (mediaKey == null) {
            return new MessageAckBuilder(null);
        }
        return new MessageAckBuilder(new KeyDerivation().deriveSecrets(mediaKey, typeInfo, EXPANDED_LENGTH));
    }

    /** The reference key; empty without a media key. */
    public final byte[] toBytes() {
        if (expanded == null) {
            return new byte[0];
        }
        byte[] ref = new byte[EXPANDED_LENGTH - REF_KEY_OFFSET];
        System.arraycopy(expanded, REF_KEY_OFFSET, ref, 0, ref.length);
        return ref;
    }
}
