package unnamed;

/**
 * One phone number of a contact sync result: the number that was sent, the
 * jid the server gave for it (empty when none) and whether it is in
 * (0), out (1) or invalid (2).
 */
public final class GroupParticipant {
    public String jid;
    public String code;
    public int state;
}
