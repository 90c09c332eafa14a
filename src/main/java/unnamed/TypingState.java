/*
 * Records one jid's composing flag and the time its published state is due for refresh, as kept in
 * TypingPublisher's queues.
 */
package unnamed;

final class TypingState {

    public final String jid;
    public final boolean composing;
    public long deadline;
    private final TypingPublisher owner;

    public TypingState(TypingPublisher p, String jid)
    {
        this(p, jid, false);
    }

    public TypingState(TypingPublisher p, String jid, boolean composing)
    {
        owner = p;
        this.jid = jid;
        this.composing = composing;
    }

    /**
     * Gives 3 while composing and 0 otherwise; publishStatus sends these codes.
     */
    public final int getStatusCode()
    {
        return !composing ? 0 : 3;
    }

    public final boolean isNotComposing()
    {
        return !composing;
    }

    /**
     * Equality and hash use only the jid, so a fresh state built from a jid finds the queued entry
     * for it through Vector.indexOf, whatever its flag or deadline.
     */
    public final boolean equals(Object obj)
    {
        if(obj instanceof TypingState)
            return !AppUtils.stringsDiffer(jid, ((TypingState)obj).jid);
        else
            return false;
    }

    public final int hashCode()
    {
        if(jid != null)
            return jid.hashCode();
        else
            return super.hashCode();
    }
}
