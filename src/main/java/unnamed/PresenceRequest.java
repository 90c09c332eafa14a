/*
 * Value object describing one presence packet: target jid, kind, optional text and timestamp. A
 * literal null third argument selects the String constructor, since a long cannot be null.
 */
package unnamed;

public final class PresenceRequest {
    public String jid;
    public int kind;
    public String extra;
    public long timestamp;
    public String participant;

    public PresenceRequest(String jid, int kind, long timestamp) {
        this(jid, kind, null, timestamp);
    }

    public PresenceRequest(String jid, int kind, String extra) {
        this(jid, kind, extra, 0L);
    }

    public PresenceRequest(String jid, int kind, String extra, long ts) {
        this.jid = jid;
        this.kind = kind;
        this.extra = extra;
        this.timestamp = ts;
    }
}
