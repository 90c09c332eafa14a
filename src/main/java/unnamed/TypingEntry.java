/*
 * Holds a jid and the time its pending expiry fires, for TypingPublisher's expiry list.
 */
package unnamed;

final class TypingEntry {

    private final TypingPublisher owner;

    private TypingEntry(TypingPublisher p)
    {
        owner = p;
    }
    public String jid;
    public long expiresAt;

    TypingEntry(TypingPublisher p, byte blank)
    {
        this(p);
    }
}
