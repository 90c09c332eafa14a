package unnamed;

/**
 * Told of the capability flags of a contact or group when they arrive.
 */
public interface ChangeListener {
    void onChange(String jid, long capabilities);
}
