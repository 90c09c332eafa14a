/*
 * Identifies a chat either by name or by server id, together with a kind byte, a message timestamp
 * and an expiry. Any constructor that is not given a server id, timestamp or expiry stores -1 for
 * it, and the name-only constructor also sets kind 0. The copying constructor keeps name, kind and
 * server id and takes a new timestamp, but it resets the expiry to -1 instead of copying it.
 */
package unnamed;

public class ChatId {

    public long expiresAt;

    private long msgTimestamp;
    public byte kind;
    protected long serverId;

    public String chatName;

    protected ChatId(byte kind, long msgTimestamp) {
        this((String) null, kind);
        this.msgTimestamp = msgTimestamp;
    }

    public ChatId(ChatId other, long msgTimestamp) {
        this(other.chatName, other.kind);
        this.serverId = other.serverId;
        this.msgTimestamp = msgTimestamp;
    }

    protected ChatId(String chatName, byte kind) {
        this(chatName, kind, -1);
    }

    public ChatId(String chatName, byte kind, long expiry) {
        this.chatName = chatName;
        this.serverId = -1;
        this.msgTimestamp = -1;
        this.expiresAt = expiry;
        this.kind = kind;
    }

    public ChatId(long serverId, byte kind, long msgTimestamp, long expiry) {
        this.chatName = null;
        this.serverId = serverId;
        this.msgTimestamp = msgTimestamp;
        this.expiresAt = expiry;
        this.kind = kind;
    }

    public ChatId(String chatName) {
        this.chatName = chatName;
        this.serverId = -1;
        this.msgTimestamp = -1;
        this.expiresAt = -1;
        this.kind = 0;
    }

    public long getMsgTimestamp() {
        return this.msgTimestamp;
    }
}
