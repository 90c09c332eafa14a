/*
 * Captures a message's key, muted flag, mode, remote name and media info, and later writes them
 * onto a message with the same key. The key-only constructor yields muted false, mode 0 and no
 * alias or media info, so applying it resets those fields on the matching message. applyTo leaves
 * a message with another key unchanged and always returns its argument.
 */
package unnamed;

public final class MessageMetaUpdater {
    private MessageKey key;
    private boolean muted;
    private int mode;
    private String alias;
    private MediaInfo extra;

    public MessageMetaUpdater(Message msg) {
        this(msg.key, msg.muted, msg.mode, msg.remoteName, (MediaInfo) msg.mediaInfo);
    }

    public MessageMetaUpdater(MessageKey k) {
        this(k, false);
    }

    /**
     * Each private step from the key-only constructor passes fixed defaults onward, so the chain
     * ends with muted false, mode 0, and alias and media info null.
     */
    private MessageMetaUpdater(MessageKey k, boolean muted){
        this(k, false, 0);
    }

    private MessageMetaUpdater(MessageKey k, boolean muted, int mode){
        this(k, muted, 0, (byte)0);
    }

    private MessageMetaUpdater(MessageKey k, boolean muted, int mode, byte b){
        this(k, muted, mode, null, null);
    }

    private MessageMetaUpdater(MessageKey key, boolean muted, int i, String alias, MediaInfo extra){
        this.key = key;
        this.muted = muted;
        this.mode = i;
        this.alias = alias;
        this.extra = extra;
    }

    public final Message applyTo(Message msg) {
        // A null message is only logged and comes back as null, so callers must handle a null
        // result.
        if (msg == null) {
            AppUtils.logEntry(-7406665506225607185L, new Object[0]);
        } else if (msg.key.equals(this.key)) {
            msg.muted = this.muted;
            msg.mode  = this.mode;
            if (this.alias != null) {
                msg.remoteName = this.alias;
            }
            msg.mediaInfo = this.extra;
        }
        return msg;
    }

    public final MessageKey getKey() {
        return this.key;
    }

    public final boolean isMuted() {
        return this.muted;
    }

    public final String getAlias() {
        return this.alias;
    }
}
