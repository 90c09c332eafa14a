package unnamed;

/**
 * What the background MIDlet sends (packet 41) when the record of a contact
 * changed: the contact's jid and the values to keep for it.
 */
public final class UserRecord {
    public String nick;
    public String host;
    public long lastActiveMillis;
    public String address;
    public long firstSeenMillis;
}
