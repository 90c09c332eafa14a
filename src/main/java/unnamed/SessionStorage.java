package unnamed;

/** Where the sessions with contacts are kept. */
public interface SessionStorage {

    public SessionRecord loadSession(ProtocolAddress address);

    public void storeSession(ProtocolAddress address, SessionRecord record);

    public boolean hasSession(ProtocolAddress address);
}
