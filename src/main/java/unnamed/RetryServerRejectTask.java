package unnamed;

/**
 * A retry request for a message of ours that the server handles: the session
 * with the contact is dropped if it predates the contact's registration.
 */
final class RetryServerRejectTask extends SendTask {

    private final KeyManager owner;
    private final MessageKey key;
    private final int count;
    private final long timestamp;
    private final byte[] registrationId;

    RetryServerRejectTask(KeyManager owner, String name, MessageKey key, int count, long timestamp, byte[] registrationId) {
        super(name);
        this.owner = owner;
        this.key = key;
        this.count = count;
        this.timestamp = timestamp;
        this.registrationId = registrationId;
    }

    public final boolean run() {
        boolean dropped = dropStaleSession(KeyManager.getStore(owner), key.jid, registrationId);
        AppUtils.logEntry(-6815547385569519735L, new Object[] { String.valueOf(key), String.valueOf(count),
                String.valueOf(timestamp), String.valueOf(dropped) });
        return true;
    }

    /** Drops the session with jid if it was set up with another registration id than the one given. */
    static boolean dropStaleSession(Config store, String jid, byte[] registrationId) {
        if (jid == null || registrationId == null || registrationId.length != 4) {
            return false;
        }
        ProtocolAddress address = Config.toProtocolAddress(jid);
        SessionRecord record = store.loadSession(address);
        if (record.isEmpty()) {
            return false;
        }
        int regId = ((registrationId[0] & 0xff) << 24) | ((registrationId[1] & 0xff) << 16)
                | ((registrationId[2] & 0xff) << 8) | (registrationId[3] & 0xff);
        if (record.getState().getRemoteRegistrationId() == regId) {
            return false;
        }
        store.getSessionStore().truncateBlob(address.getName(), address.getDeviceId());
        return true;
    }
}
