/*
 * Encrypts one outgoing message in execute and acts on the outcome in finish, which shares the
 * message, stats and failed flag with it. When no session existed, finish sends the message to the
 * pending key store. When execute set a cipher, finish queues the message for sending, and it then
 * records the end time.
 */
package unnamed;

/**
 * MessageEncryptTask: Task that handles encryption of outgoing messages
 * 
 * Process:
 * 1. Fill in missing media metadata from the message store if needed
 * 2. Encrypt the message when a session exists
 * 3. Otherwise request a prekey, store the message and record the failure
 */
public final class MessageEncryptTask extends EncryptTask
{
    private final Message message;
    private final SendState stats;
    private final String recipientId;
    /**
     * Set from KeyManager.isV2Sender on the chat jid; when true, the participant rather than the
     * chat jid is the recipient.
     */
    private final boolean isGroupJid;

    private Config sessionStore;

    private long startTime;
    private CapRecord transport = null;

    private boolean failed = false;
    private boolean sendAck = true;

    public MessageEncryptTask(Message msg, Config sessionStore)
    {
        super("AX_ENCRYPT");

        this.message = msg;
        this.stats = new SendState();
        this.sessionStore = sessionStore;
        this.isGroupJid = KeyManager.isV2Sender(this.message.key.jid);
        this.recipientId = this.isGroupJid ? this.message.participant : this.message.key.jid;
    }

    public final boolean execute()
    {
        AppUtils.logEntry(-5930027414035430952L, 
                          new Object[] { String.valueOf(this.message.key) });
        this.stats.version = this.message.getMediaVersion();
        this.stats.resultCode = AppConfig.SUCCESS.code;
        this.stats.senderWeight = KeyManager.getSenderWeight(this.message.key.jid);
        this.startTime = System.currentTimeMillis();
        MainController.getInstance();
        this.transport = CapabilityManager.emptyCaps();
        // Stored metadata is reloaded when the message carries media and lacks a mime type, a URL
        // or a non-zero size. The media key is copied as well, so all four fields come from the
        // same stored record.
        if ((EncryptionPolicy.hasMedia(this.message)) && ((this.message.mimeType == null) || (this.message.mediaSize == 0L) || (this.message.mediaUrl == null)))
        {
            Message dbValue = MainController.getInstance().chatDb.getMessage(this.message.key, true);
            this.message.mimeType = dbValue.mimeType;
            this.message.mediaSize = dbValue.mediaSize;
            this.message.mediaKey = dbValue.mediaKey;
            this.message.mediaUrl = dbValue.mediaUrl;
        }
        ProtocolAddress recipient = Config.toProtocolAddress(this.recipientId);
        // The recipient's session is marked active before the check, whether or not a session
        // exists.
        this.sessionStore.getSessionStore().markActive(recipient.getName());
        boolean hasSession = (this.sessionStore.hasSession(recipient));
        if (hasSession)
        {
            SessionBuilder builder = new SessionBuilder(this.sessionStore, recipient);
            this.encryptMessage(builder);
        }
        else
        {
            // Without a session, prekeys are requested for the recipient, the message is saved
            // with status 14 and stats record INVALID_KEY; setting failed makes finish add the
            // message to the pending key store.
            KeyManager.getInstance().sendPreKeysFor(this.recipientId);

            this.message.status = 14;
            MainController.getInstance().chatDb.updateStatus(this.message, false, null);
            this.stats.resultCode = 0;
            this.stats.errorCode = ErrorType.INVALID_KEY.code;
            this.failed = true;
        }

        return true;
    }

    public final void finish()
    {
        if (this.failed)
        {
            AppUtils.logEntry(5358965290186457670L, 
                              new Object[] { String.valueOf(this.message.key) });
            KeyManager.getInstance().keyStore.addPending(this.recipientId, this.message);
        }
        else if (this.message.cipher != null)
        {
            // cipher is set by encryptMessage, so a successful encryption is queued as an
            // individual message.
            SendQueue.getInstance().enqueueIndividual(this.message);
        }
        else if (this.transport != null)
        {
            this.transport.hasFlag(4096L);
        }
        if (this.sendAck) this.stats.setEndTime(MetricsManager.getInstance().getClockValue());
    }

    /**
     * Encrypts the outbound message and stores the resulting cipher message on it.
     * For group messages the group's sender key bundle is included when the
     * recipient is a member of the group.
     */
    private void encryptMessage(SessionBuilder builder)
    {
        this.stats.priority = 2;

        KeyBundle keyBundle = null;
        if (this.isGroupJid)
        {
            String groupJid = message.key.jid;
            ChatEntry chat = MainController.getInstance().chatStore.getEntry(groupJid);
            // A missing chat entry or missing chat info also leaves keyBundle null, and the
            // message is then encrypted without it.
            if ((chat != null) && (chat.info != null) && (chat.info.isMember(this.recipientId)))
            {
                keyBundle = KeyManager.getInstance().buildKeyBundle(groupJid);
            }
        }

        CiphertextMessage ctext = builder.encrypt(buildPlaintext(this.message, keyBundle));

        // The ciphertext type is mapped through KeyManager.toCiphertextType before the serialized
        // bytes are stored in a new CipherMessage on the message.
        int kind = KeyManager.toCiphertextType(ctext.getType());
        this.message.cipher = new CipherMessage(2, kind, ctext.serialize());
    }

    public final int getSize()
    {
        return this.message.size();
    }

    public final Message getMessage()
    {
        return this.message;
    }
}
