/*
 * Decrypts one incoming Message and routes the result. execute either delivers a message that is
 * already readable, or runs decryptMessage and then routeMessage; finish records metrics from the
 * same stats. Decryption tries the individual cipher first and then the sender-key cipher.
 * Plaintext goes to a DirectDecryptCallback or an IncomingMessageCallback chosen by cipher
 * version. Those callbacks and the catch blocks share the task's message, stats and needsRetry
 * flag.
 */
package unnamed;

public final class MessageDecryptTask extends EncryptTask
{
    final Message message;
    final Config sessionStore;
    private final KeyManager retryManager;
    final DecryptStats stats;  // result of last decrypt
    final String recipientId;
    /**
     * Set by the callbacks once content is handled and by the decrypt catch blocks on failure;
     * while it is true, the sender-key step is skipped.
     */
    boolean needsRetry;
    /**
     * Set once decryption starts and cleared by a retryable failure; finish records an end time
     * only while it is true.
     */
    private boolean sessionAttempted;

    public MessageDecryptTask(Message msg, Config sessionStore)
    {
        super("AX_DECRYPT");

        this.message = msg;
        this.sessionStore = sessionStore;
        this.retryManager = KeyManager.getInstance();
        this.stats = new DecryptStats();
        // For group chat jids the sender is the participant, otherwise it is the chat jid itself.
        // This id names the session address and the sender key address.
        this.recipientId = ChatEntry.isGroupJid(message.key.jid) ? this.message.participant : this.message.key.jid;
    }

    public final boolean execute()
    {
        if (this.message == null)
        {
            return true;
        }
        // A message that already has bytes, or has media version 0, is delivered as it is without
        // touching any session. sessionAttempted then stays false, so finish records no end time.
        if ((this.message.getBytes() != null) || (this.message.getMediaVersion() == 0))
        {
            MainController.getInstance().deliverMessage(this.message);
            return true;
        }
        this.sessionAttempted = true;
        ProtocolAddress recipient = Config.toProtocolAddress(this.recipientId);
        this.decryptMessage(this.message, recipient);
        this.routeMessage(this.message);
        return true;
    }

    /**
     * Decrypts a message based on cipher type
     * 
     * Process:
     * 1. Check if message has individual cipher and decrypt based on type (PreKey or Whisper)
     * 2. If no retry needed and sender key exists, process group message
     * 3. Handle any decryption failures, recording the error in the stats
     * 4. Report failures of messages with version 4 or higher
     * 5. If failed, mark the message as failed
     * 
     * Note: Updates DecryptStats with outcome and error codes
     */
    private void decryptMessage(Message msg, ProtocolAddress address)
    {
        AppUtils.logEntry(-3383084186233280250L, 
                          new Object[] { String.valueOf(this.message.key), Integer.toString(msg.getRetryCount()) });
        // Stats are reset before each attempt: errorCode NaN marks no error and resultCode starts
        // at SUCCESS, so each failure path must overwrite both.
        this.stats.resultCode = AppConfig.SUCCESS.code;
        this.stats.errorCode = Double.NaN;
        this.stats.version = msg.getMediaVersion();
        this.stats.senderWeight = KeyManager.getSenderWeight(msg.key.jid);
        this.stats.retryCount = msg.getRetryCount();

        boolean hasError = false;
        SessionBuilder builder = new SessionBuilder(this.sessionStore, address);
        try
        {
            if (msg.cipher != null)
            {
                this.stats.cipherType = msg.cipher.type;
                // Type 1 is a PreKey message and type 0 a Whisper message. Any other type raises
                // StoreException, which is caught below as STORE_ERROR without marking the message
                // failed.
                switch (msg.cipher.type)
                {
                    case 1:
                        this.decryptIndividual(msg.cipher, builder);
                        break;
                    case 0:
                        this.decryptWhisper(msg.cipher, builder);
                        break;
                    default:
                        throw new StoreException(new StringBuffer().append("unknown individual type ").append(msg.cipher.type).toString());
                }

            }

            // Runs only when the individual step neither delivered content nor failed, because
            // both of those set needsRetry. A message that has only a sender-key cipher always
            // reaches this step.
            if ((!this.needsRetry) && (msg.senderKeyCipher != null))
            {
                this.stats.cipherType = msg.senderKeyCipher.type;
                if (msg.senderKeyCipher.type == 2)
                {
                    this.decryptSenderKey(msg.senderKeyCipher);
                }
                else throw new StoreException(new StringBuffer().append("unknown senderKeyType ").append(msg.senderKeyCipher.type).toString());

            }

        }
        catch (RetryableDecryptException ex)
        {
            // A retryable failure keeps resultCode at SUCCESS, so it is not crash-reported below.
            // It still clears sessionAttempted and marks the message failed.
            AppUtils.logEntry(-5077866735326864780L, new Object[] { ex.toString() });
            hasError = true;
            this.sessionAttempted = false;
        }
        catch (UntrustedIdentityException err)
        {
            // Sets the message's failed flag but leaves hasError false, so markFailed is not
            // called.
            AppUtils.logEntry(-5002760762275069559L, new Object[] { err.toString() });
            msg.setFailed(true);
            this.stats.resultCode = 0;
            this.stats.errorCode = ErrorType.UNTRUSTED_IDENTITY.code;
        }
        catch (DuplicateMessageException dupeEx)
        {
            AppUtils.logEntry(-7339064980171718857L, new Object[] { dupeEx.toString() });
            // Duplicate and invalid-version failures set hasError, so the message is marked failed
            // at the end.
            hasError = true;
            this.stats.resultCode = 0;
            this.stats.errorCode = ErrorType.DUPLICATE_MESSAGE.code;
        }
        catch (InvalidVersionException verEx)
        {
            AppUtils.logEntry(-8581556423994387290L, new Object[] { verEx.toString() });
            hasError = true;
            this.stats.resultCode = 0;
            this.stats.errorCode = ErrorType.INVALID_VERSION.code;
        }
        catch (StoreException storeEx)
        {
            AppUtils.logEntry(-512188312874161685L, new Object[] { storeEx.toString() });
            // A store error is recorded in stats only, and markFailed is not called.
            this.stats.resultCode = 0;
            this.stats.errorCode = ErrorType.STORE_ERROR.code;
        }

        // Example: a version 4 message that hits DuplicateMessageException has resultCode 0, so it
        // is logged and a crash log is sent whose text ends with the sender weight.
        if ((msg.getMediaVersion() >= 4) && (this.stats.resultCode != AppConfig.SUCCESS.code))
        {
            AppUtils.logEntry(164825265747522664L,
                              new Object[] { String.valueOf(msg.key), String.valueOf(AppUtils.maskJid(msg.participant)), Integer.toString(msg.getMediaVersion()), String.valueOf(msg.resent) });

            CrashLogReporter.sendCrashLog(false, 
                                          new StringBuffer().append("e2e decrypt max retries").append(this.stats.senderWeight).toString(), 
                                          null, null, 
                                          true);
        }

        if (hasError)
        {
            MainController.getInstance().markFailed(msg);
        }
    }

    public final void finish()
    {
        // mediaKind uses the final mediaType and subtype, so it reflects what the callbacks set.
        // Resent messages are marked done in ackTracker whatever the outcome.
        this.stats.mediaKind = MetricsManager.computeMediaKind(this.message.mediaType, this.message.mediaSubtype);
        if (this.sessionAttempted)
        {
            this.stats.setEndTime(MetricsManager.getInstance().getClockValue());
        }
        if (this.message.resent)
        {
            MainController.getInstance().ackTracker.markDone(this.message.key);
        }
    }

    /**
     * Hands a message that still needs a retry to the retry manager.
     * 
     * Process:
     * 1. Messages below version 2 are registered for retry while a self fetch is pending
     * 2. Messages above version 1 are registered for retry and pending keys are flushed
     * 3. All other messages are retried directly
     */
    private void routeMessage(Message msg)
    {
        // Example: version 1 with no self fetch pending is retried at once through retryMessage,
        // while version 3 is registered and a prekey digest is requested. Version 0 never reaches
        // this point because execute delivers it directly.
        if (msg.needsRetryCheck())
        {
            if ((msg.getMediaVersion() < 2) && (retryManager.hasPendingSelfFetch()))
            {
                AppUtils.logEntry(5562942900940447268L, 
                                  new Object[] { Integer.toString(msg.getMediaVersion()), Integer.toString(msg.getMediaVersion() + 1) });
                retryManager.registerRetry(msg);
            }
            else if (msg.getMediaVersion() > 1)
            {
                AppUtils.logEntry(5948707834080663969L, 
                                  new Object[] { String.valueOf(msg.key.id), Integer.toString(msg.getMediaVersion()) });
                retryManager.registerRetry(msg);
                KeyManager.requestPreKeyDigest();
            }
            else
            {
                retryManager.retryMessage(msg);
            }
        }
    }

    public final int getSize()
    {
        return this.message.size();
    }

    /**
     * Decrypts an individual preKey message
     * 
     * Process:
     * 1. Attempt to decrypt message using session builder
     * 2. If successful, store decrypted data
     * 3. If failed due to invalid key:
     *    - Set message failed
     *    - Record error status
     *    - Mark for retry
     */
    private void decryptIndividual(CipherMessage cipher, SessionBuilder builder)
        throws RetryableDecryptException, UntrustedIdentityException, DuplicateMessageException
    {
        try
        {
            // The callback may already have stored the plaintext, or parsed content, on the
            // message during decrypt. InvalidKeyException is handled here, so it never reaches
            // decryptMessage and markFailed is not called for it.
            byte[] plaintext = builder.decrypt(new PreKeyWhisperMessage(cipher.data), this.createDecryptCallback(cipher));
            if (this.message.getBytes() == null) this.message.setData(plaintext); // the callback did not already take it
        }
        catch (InvalidKeyException e)
        {
            this.message.setFailed(true);
            this.stats.resultCode = 0;
            this.stats.errorCode = ErrorType.INVALID_KEY.code;
            this.needsRetry = true;
            AppUtils.logEntry(8484363888708958651L, new Object[] { e.toString() });
        }
    }

    /**
     * Unlike the PreKey path, the return value of decrypt is not used, so content reaches the
     * message only through the callback. All three handled exceptions set needsRetry, and only
     * InvalidMessageException leaves the failed flag unset.
     */
    private void decryptWhisper(CipherMessage cipher, SessionBuilder builder)
        throws RetryableDecryptException, UntrustedIdentityException, InvalidVersionException
    {
        try
        {
            WhisperMessage whisper = new WhisperMessage(cipher.data);
            builder.decrypt(whisper, this.createDecryptCallback(cipher));
            // Logs "Missing" when the parsed message carries no payload.
            String payload = whisper.getPayload().hasPayload() ? whisper.getPayload().toString() : "Missing";
            AppUtils.logEntry(-7041363833698115808L, 
                              new Object[] { String.valueOf(AppUtils.maskJid(this.recipientId)), payload });
        }
        catch (InvalidPreKeyException classEx)
        {
            AppUtils.logEntry(-1197115658462212350L, new Object[] { classEx.toString() });
            this.message.setFailed(true);
            this.stats.resultCode = 0;
            this.stats.errorCode = ErrorType.INVALID_PREKEY.code;
            this.needsRetry = true;
        }
        catch (InvalidMessageException iMsgEx)
        {
            AppUtils.logEntry(-8030362129607992578L, new Object[] { iMsgEx.toString() });
            this.stats.resultCode = 0;
            this.stats.errorCode = ErrorType.INVALID_MESSAGE.code;
            this.needsRetry = true;
        }
        catch (NoSessionException e)
        {
            AppUtils.logEntry(-4481198613719137235L, new Object[] { e.toString() });
            this.message.setFailed(true);
            this.stats.resultCode = 0;
            this.stats.errorCode = ErrorType.NO_SESSION.code;
            this.needsRetry = true;
        }
    }

    /**
     * Decrypts an incoming sender key message
     * 
     * Process:
     * 1. Create sender key name and group cipher
     * 2. Attempt to decrypt message using callback
     * 3. Log decryption time
     * 4. If failed:
     *    - Set failed state
     *    - Mark needs retry
     *    - Record error status
     */
    private void decryptSenderKey(CipherMessage senderKeyCipher)
        throws RetryableDecryptException, UntrustedIdentityException, DuplicateMessageException
    {
        long beginTime = System.currentTimeMillis();
        try
        {
            // The name pairs the chat jid with the sender's address, the same name under which
            // IncomingMessageCallback stores received sender key bundles.
            SenderKeyName policy_name = new SenderKeyName(this.message.key.jid, Config.toProtocolAddress(this.recipientId));
            GroupCipher gcipher = new GroupCipher(this.sessionStore.getSenderKeyStore(), policy_name);
            gcipher.decrypt(senderKeyCipher.data, this.createDecryptCallback(senderKeyCipher));

            long deltaTime = System.currentTimeMillis() - beginTime;
            StringBuffer buffer = new StringBuffer().append("spent ").append(deltaTime).append(" decrypting senderkey message");
            AppUtils.doNothing();
        }
        catch (InvalidKeyException err)
        {
            this.message.setFailed(true);
            this.needsRetry = true;
            this.stats.resultCode = 0;
            this.stats.errorCode = ErrorType.INVALID_KEY.code;
        }
    }

    private DecryptCallback createDecryptCallback(CipherMessage cipher)
    {
        // Version 1 stores the plaintext as raw data, and version 2 parses it as an envelope; any
        // other version yields null.
        if (cipher.version == 1)
        {
            return new DirectDecryptCallback(this);
        }
        if (cipher.version == 2)
        {
            return new IncomingMessageCallback(this);
        }

        return null;
    }
}
