package unnamed;

/** Where the sender keys of group members are kept. */
public interface SenderKeyStore {

    public void storeKey(SenderKeyName keyName, SenderKeyData senderKeyData);

    public SenderKeyData loadKey(SenderKeyName keyName);
}
