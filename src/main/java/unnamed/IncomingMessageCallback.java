/*
 * Parses decrypted bytes as a Packet envelope, copies each content field it finds onto the task's
 * Message, and then delivers the message or marks it failed. A sender-key header is processed
 * first, then each content field in a fixed order. Every handler writes into the shared
 * task.message and task.stats, and each content handler sets task.needsRetry, which decides
 * whether anything is delivered at all. Media fields must pass validateMedia before they are
 * copied, while document and oversized video content start a background ack writer instead.
 * Unknown envelope fields, or more than one counted field, send a receipt listing their numbers
 * and fail the message.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

final class IncomingMessageCallback implements DecryptCallback
{
    /**
     * Shared with DocumentAckWriter and VideoAckWriter, which read task.message.key from it when
     * they run on their own threads.
     */
    final MessageDecryptTask task;

    IncomingMessageCallback(MessageDecryptTask task)
    {
        this.task = task;
    }

    public final void deliver(byte[] bytes)
    {
        // Padding is removed before parsing.
        bytes = AppUtils.unpadBlock(bytes);
        Packet envelope;
        try
        {
            envelope = Packet.parseFrom(bytes);
        }
        catch (CodecException ex)
        {
            AppUtils.logEntry(-3967361632557025590L, new Object[0]);
            // A parse failure records INVALID_PAYLOAD in stats and returns without delivering the
            // message or marking it failed.
            this.task.stats.resultCode = 0;
            this.task.stats.errorCode = ErrorType.INVALID_PAYLOAD.code;
            return;
        }
        // Holds the result of the last handler that ran, because each later handler overwrites it;
        // it stays true when no handler runs.
        boolean success = true;
        // numTags counts only the unknown fields. unknownTags counts those plus every recognised
        // content field found below, and regularTags collects the matching numbers for a receipt.
        int numTags = 0;
        int unknownTags = 0;
        Vector regularTags = new Vector(2, 2);
        if ((envelope.unknownFields != null) && (!envelope.unknownFields.isEmpty()))
        {
            for (int i = 0; i < envelope.unknownFields.size(); i++)
            {
                unknownTags++;
                numTags++;
                Integer intEntry = (Integer)envelope.unknownFields.elementAt(i);
                // Drops the low three bits of the stored value, for example 58 >> 3 = 7, so the
                // list holds numbers of the same kind as those added for the known fields below.
                int tag = intEntry.intValue() >> 3;
                regularTags.addElement(new Integer(tag));
            }
        }
        // Header handling neither counts a tag nor sets needsRetry, so an envelope with only a
        // header is neither delivered nor failed.
        if (envelope.hasHeader())
        {
            AppUtils.logEntry(-6781825763776552879L, 
                              new Object[] { String.valueOf(task.message.key), String.valueOf(AppUtils.maskJid(this.task.recipientId)) });
            KeyBundle keyBundle = envelope.getHeader();
            if ((keyBundle.isValid()) && (keyBundle.isComplete()))
            {
                // The bundle is applied only when it is valid and complete, the chat jid passes
                // KeyManager.isV2Sender, and the bundle names that same jid as sender; any other
                // case is only logged.
                if ((!KeyManager.isV2Sender(this.task.message.key.jid)) ||
                        (!this.task.message.key.jid.equals(keyBundle.getSenderJid())))
                {
                    AppUtils.logEntry(6725529032265913143L, 
                                      new Object[] { String.valueOf(this.task.message.key.jid), String.valueOf(keyBundle.getSenderJid()) });
                }
                else
                {
                    ProtocolAddress senderDevice = Config.toProtocolAddress(this.task.recipientId);
                    SenderKeyGenerator processor = new SenderKeyGenerator(this.task.sessionStore.getSenderKeyStore());
                    // Stores the bundle payload under the chat jid and this sender's address.
                    // decryptSenderKey in MessageDecryptTask builds the same name when it reads
                    // later sender-key messages.
                    SenderKeyName senderKeyName = new SenderKeyName(keyBundle.getSenderJid(), senderDevice);
                    try
                    {
                        processor.process(senderKeyName, new PreKeyBundleInput(keyBundle.getPayload()));
                    }
                    catch (DuplicateMessageException e)
                    {
                        // Duplicate or untrusted bundles are only logged, and decoding of the
                        // envelope's content continues.
                        AppUtils.logEntry(2180773986254310221L, new Object[0]);
                    }
                    catch (UntrustedIdentityException e)
                    {
                        AppUtils.logEntry(6701221329789323177L, new Object[0]);
                    }
                }
            }
            else
            {
                AppUtils.logEntry(6723253636819652396L, 
                                  new Object[] { String.valueOf(this.task.message.key), String.valueOf(this.task.message.participant) });
            }
        }
        // Each content branch below adds one fixed number to regularTags and raises unknownTags. A
        // second branch, or any unknown field, pushes the count past one and leads to the receipt
        // path.
        if (envelope.hasKey())
        {
            unknownTags++;
            regularTags.addElement(new Integer(1));
            this.task.message.setText(envelope.getKey());
            this.task.needsRetry = true;
        }
        if (envelope.hasMeta())
        {
            unknownTags++;
            regularTags.addElement(new Integer(4));
            this.task.message.mediaType = 4;
            // The caption is replaced only when the hint is non-null, so an existing caption is
            // kept otherwise.
            if (envelope.getMeta().getHint() != null) this.task.message.caption = envelope.getMeta().getHint();
            this.task.message.mediaSource = 0;
            this.task.message.setText(envelope.getMeta().getLabel());
            this.task.message.mediaInfo = new MediaInfo(this.task.message);
            this.task.needsRetry = true;
        }
        if (envelope.hasPayload())
        {
            unknownTags++;
            regularTags.addElement(new Integer(5));
            this.task.message.mediaType = 5;
            this.task.message.latitude = envelope.getPayload().getLatitude();
            this.task.message.longitude = envelope.getPayload().getLongitude();
            if (envelope.getPayload().hasLatitude()) this.task.message.mediaUrl = envelope.getPayload().getUrl();
            // The caption is the name, a newline and the address, and it is built when either of
            // the two is present.
            if ((envelope.getPayload().hasName()) || (envelope.getPayload().hasAddress())) this.task.message.caption = new StringBuffer().append(envelope.getPayload().getName()).append('\n').append(envelope.getPayload().getAddress()).toString();
            // Embedded data sets mediaSource 1 and becomes the message data.
            if (envelope.getPayload().hasData())
            {
                this.task.message.mediaSource = 1;
                this.task.message.setData(envelope.getPayload().getData());
            }
            this.task.message.mediaInfo = new MediaInfo(this.task.message);
            this.task.needsRetry = true;
        }
        if (envelope.hasBody())
        {
            unknownTags++;
            regularTags.addElement(new Integer(3));
            success = this.handleImage(envelope);
            StringBuffer buffer = new StringBuffer().append("E2E_I: got encrypted image. success=").append(success).append(" download url: ").append(this.task.message.mediaUrl);
            AppUtils.doNothing();

            this.task.needsRetry = true;
        }
        if (envelope.hasInfo())
        {
            unknownTags++;
            regularTags.addElement(new Integer(8));
            success = this.handleAudio(envelope);
            StringBuffer buffer = new StringBuffer().append("E2E_I: got encrypted audio. success=").append(success).append(" download url: ").append(this.task.message.mediaUrl);
            AppUtils.doNothing();

            this.task.needsRetry = true;
        }
        if (envelope.hasStatus())
        {
            unknownTags++;
            regularTags.addElement(new Integer(9));
            success = this.handleVideo(envelope);
            StringBuffer buffer = new StringBuffer().append("E2E_I: got encrypted video. success=").append(success).append(" download url: ").append(this.task.message.mediaUrl);
            AppUtils.doNothing();

            this.task.needsRetry = true;
        }
        if (envelope.hasMedia())
        {
            unknownTags++;
            regularTags.addElement(new Integer(7));
            // Documents get mediaType 9 and mediaSize 789 before handling, so these values stay on
            // the message even when handleDocument rejects the URL.
            this.task.message.mediaType = 9;
            this.task.message.mediaSize = 789L;
            success = this.handleDocument(envelope);
            this.task.needsRetry = true;
        }
        if (envelope.hasNote())
        {
            unknownTags++;
            regularTags.addElement(new Integer(6));
            success = this.handleText(envelope.getNote());
            this.task.needsRetry = true;
        }
        // Example: an envelope with a text key and one unknown field gives unknownTags 2. The
        // message is then failed and a receipt listing both numbers is sent, instead of the text
        // being delivered.
        if (unknownTags > 1)
        {
            success = false;
            this.dispatchMessageTypes(regularTags);
            this.task.needsRetry = true;
        }
        else if ((numTags == 1) && (!this.task.needsRetry))
        {
            success = this.handleEmptyMessage();
            this.task.needsRetry = true;
        }

        // When needsRetry is still false nothing was recognised, as with a header-only or empty
        // envelope, and the message is neither delivered nor marked failed here.
        if (this.task.needsRetry)
        {
            if (success)
            {
                MainController.getInstance().deliverMessage(this.task.message);
            }
            else
            {
                MainController.getInstance().markFailed(this.task.message);
            }
        }
    }

    /**
     * Maps image fields for validation and storage: getData is the 32-byte media key, getId the
     * URL, getVersion the mime type and getContent the 32-byte hash. getSignature becomes the
     * message data.
     */
    private boolean handleImage(Packet envelope)
    {
        Image image = envelope.getBody();
        if (!this.validateMedia((byte)1, image.getSize(),
                                image.getData(), image.getId(),
                                image.getVersion(), image.getContent())) return false;
        this.task.message.setData(image.getSignature());
        this.task.message.mediaSource = 1;
        // The key is kept as Base64 text, and the hash is kept both raw in mediaSha and as Base64
        // text in hash.
        this.task.message.mediaKey = new String(Base64Codec.encode(image.getData()));
        this.task.message.mediaUrl = image.getId();
        // Runs only after mediaUrl has been assigned from the image.
        MediaDownloadManager.rewriteUrl(this.task.message);
        this.task.message.mediaSha = image.getContent();
        this.task.message.hash = new String(Base64Codec.encode(image.getContent()));
        this.task.message.mediaType = 1;
        this.task.message.mimeType = image.getVersion();
        this.task.message.mediaSize = image.getSize();
        MediaInfo mediaInfo = new MediaInfo(this.task.message);
        // fileHash is assigned from the raw hash bytes after construction, overriding whatever the
        // MediaInfo constructor set.
        mediaInfo.fileHash = image.getContent();
        this.task.message.mediaInfo = mediaInfo;
        return true;
    }

    /**
     * Follows the image scheme with a different mapping: getTimestamp is the size that is checked
     * and stored, getTitle the URL, getSummary the mime type, getThumbnail the hash and getSize
     * the duration. isEnabled sets mediaSubtype to 1 or 0, and no message data is stored.
     */
    private boolean handleAudio(Packet envelope)
    {
        Info audio = envelope.getInfo();
        if (!this.validateMedia((byte)2, audio.getTimestamp(),
                                audio.getData(), audio.getTitle(),
                                audio.getSummary(), audio.getThumbnail())) return false;
        this.task.message.mediaSource = 1;
        this.task.message.mediaKey = new String(Base64Codec.encode(audio.getData()));
        this.task.message.mediaUrl = audio.getTitle();
        MediaDownloadManager.rewriteUrl(this.task.message);
        this.task.message.mediaType = 2;
        this.task.message.mimeType = audio.getSummary();
        this.task.message.mediaSize = audio.getTimestamp();
        this.task.message.mediaSubtype = audio.isEnabled() ? 1 : 0;
        this.task.message.duration = audio.getSize();
        MediaInfo mediaInfo = new MediaInfo(this.task.message);
        mediaInfo.fileHash = audio.getThumbnail();
        this.task.message.hash = new String(Base64Codec.encode(audio.getThumbnail()));
        this.task.message.mediaInfo = mediaInfo;
        return true;
    }

    private boolean handleVideo(Packet envelope)
    {
        Status2 video = envelope.getStatus();
        if (!this.validateMedia((byte)3, video.getFileSize(), video.getMediaKey(), video.getUrl(), video.getMimeType(), video.getFileHash()))
        {
            return false;
        }
        // 16777216 bytes is 16 MiB. A 20,000,000-byte video takes the large-video path, while
        // exactly 16777216 bytes is still handled here. Validation runs first, so an oversized
        // video also needs a valid key, URL, mime type and hash.
        if (video.getFileSize() > 16777216L)
        {
            return (this.handleLargeVideo(envelope));
        }
        this.task.message.mediaSource = 1;
        this.task.message.mediaKey = new String(Base64Codec.encode(video.getMediaKey()));
        this.task.message.mediaUrl = video.getUrl();
        MediaDownloadManager.rewriteUrl(this.task.message);
        this.task.message.mediaType = 3;
        this.task.message.mimeType = video.getMimeType();
        this.task.message.mediaSize = video.getFileSize();
        this.task.message.duration = video.getDuration();
        MediaInfo mediaInfo = new MediaInfo(this.task.message);
        mediaInfo.fileHash = video.getFileHash();
        this.task.message.hash = new String(Base64Codec.encode(video.getFileHash()));
        this.task.message.mediaInfo = mediaInfo;
        return true;
    }

    /**
     * Does not keep the video's URL and key. It stores mediaType 9 with mediaSize 785, starts a
     * VideoAckWriter that sends an ack built from the file hash and the video type digest, and
     * returns true without waiting for the send.
     */
    private boolean handleLargeVideo(Packet envelope)
    {
        Status2 video = envelope.getStatus();
        this.task.message.mediaType = 9;
        this.task.message.mediaSize = 785L;
        byte[] ack = MessageAckBuilder.build(video.getFileHash(), KeyManager.typeDigest((byte)3)).toBytes();
        String url = video.getUrl();
        // The host is rewritten only when PlatformDetector.ashaPlatform is set.
        if (PlatformDetector.ashaPlatform) url = MediaDownloadManager.rewriteHost(url);
        VideoAckWriter ackWriter = new VideoAckWriter(this, "badvideo ack writer", url, ack);
        ackWriter.start();
        return true;
    }

    /**
     * Checks run in the order size, key, URL, mime type, hash. The first failure logs, sets
     * resultCode 0 with its ErrorType code and returns false, so only that one error is recorded.
     */
    private boolean validateMedia(byte type, long size, byte[] key, String url, String mimeType, byte[] hash)
    {
        if (size <= 0L)
        {
            AppUtils.logEntry(2515840034194408157L, 
                              new Object[] { Long.toString(size) });
            this.task.stats.resultCode = 0;
            this.task.stats.errorCode = ErrorType.ZERO_LENGTH.code;
            return false;
        }
        // A null key is logged with length -1, and a 16-byte key fails as BAD_KEY_LENGTH.
        if ((key == null) || (key.length != 32))
        {
            AppUtils.logEntry(-900977080469881339L, 
                              new Object[] { Integer.toString(key == null ? -1 : key.length) });
            this.task.stats.resultCode = 0;
            this.task.stats.errorCode = ErrorType.BAD_KEY_LENGTH.code;
            return false;
        }
        if (!isWhatsAppUrl(url))
        {
            AppUtils.logEntry(-3496133374221992918L, 
                              new Object[] { String.valueOf(url) });
            this.task.stats.resultCode = 0;
            this.task.stats.errorCode = ErrorType.BAD_URL.code;
            return false;
        }
        if (!isAllowedMimeType(type, mimeType))
        {
            AppUtils.logEntry(6794383715981773558L, 
                              new Object[] { String.valueOf(mimeType) });
            this.task.stats.resultCode = 0;
            this.task.stats.errorCode = ErrorType.BAD_MIME_TYPE.code;
            return false;
        }
        if ((hash == null) || (hash.length != 32))
        {
            AppUtils.logEntry(8042697195204817532L, 
                              new Object[] { Integer.toString(hash == null ? -1 : hash.length) });
            this.task.stats.resultCode = 0;
            this.task.stats.errorCode = ErrorType.BAD_HASH_LENGTH.code;
            return false;
        }
        return true;
    }

    /**
     * Compares the whole string ignoring case, so a mime type with an added parameter is rejected
     * unless listed exactly, and a null mime type never matches. Types other than 1, 2 and 3
     * return false.
     */
    private static boolean isAllowedMimeType(byte type, String mimeType)
    {
        switch (type)
        {
            case 1:
                if ((!"image/jpeg".equalsIgnoreCase(mimeType)) &&
                        (!"image/png".equalsIgnoreCase(mimeType))) return false;
                return true;
            case 2:
                if ((!"audio/amr".equalsIgnoreCase(mimeType)) &&
                        (!"audio/aac".equalsIgnoreCase(mimeType)) &&
                        (!"audio/mp4".equalsIgnoreCase(mimeType)) &&
                        (!"audio/3gpp".equalsIgnoreCase(mimeType)) &&
                        (!"audio/mpeg".equalsIgnoreCase(mimeType)) &&
                        (!"audio/ogg; codecs=opus".equalsIgnoreCase(mimeType))) return false;
                return true;
            case 3:
                if ((!"video/mp4".equalsIgnoreCase(mimeType)) &&
                        (!"video/3gpp".equalsIgnoreCase(mimeType))) return false;

                return true;
        }

        return false;
    }

    /**
     * Accepts only URLs that start with AppConstants.httpsPrefix and have a non-empty host before
     * the next slash. A URL with no slash after the host, a host that carries a port, or a host
     * that ends in the domain text without a dot before it is rejected.
     */
    private static boolean isWhatsAppUrl(String url)
    {
        if (url != null)
        {
            // The index must be exactly 0, so the prefix appearing later in the string does not
            // count.
            int index = url.indexOf(AppConstants.httpsPrefix);
            if (index == 0)
            {
                int waKeyIndex = AppConstants.httpsPrefix.length();
                int slashIndex = url.indexOf("/", waKeyIndex);
                // A missing slash gives -1 and an empty host gives an index equal to the prefix
                // length, and both are rejected.
                if (slashIndex > waKeyIndex)
                {
                    String host = url.substring(waKeyIndex, slashIndex);
                    // accept the domain itself or one of its subdomains
                    return host.equals("whatsapp.net") || host.endsWith(".whatsapp.net");
                }
            }
        }

        return false;
    }

    /**
     * Always succeeds, and the note's text replaces any text an earlier branch set.
     */
    private boolean handleText(TextNote textMsg)
    {
        this.task.message.setText(textMsg.getText());
        return true;
    }

    /**
     * Sends all collected numbers in one receipt while holding MainController's stanzaLock, with
     * sendingFlag raised for the duration. An IOException is logged and not rethrown. Without a
     * StanzaProcessor nothing is sent, but the flag is still raised and lowered.
     */
    private void dispatchMessageTypes(Vector regularTags)
    {
        int[] typedTags = new int[regularTags.size()];
        for (int i = 0; i < regularTags.size(); i++)
        {
            // Auto-unboxing turns each Integer into an int.
            typedTags[i] = ((Integer)regularTags.elementAt(i));
        }
        synchronized (MainController.getInstance().stanzaLock)
        {
            MainController.getInstance().sendingFlag = true;
            StanzaProcessor processor = MainController.getInstance().getStanzaProcessor();
            if (processor != null)
            {
                try
                {
                    processor.sendUnknownTagsReceipt(this.task.message, typedTags);
                }
                catch (IOException iOException)
                {
                    AppUtils.logEntry(7977766903387634991L, 
                                      new Object[] { String.valueOf(this.task.message.key) });
                }
            }
            MainController.getInstance().sendingFlag = false;
        }
    }

    /**
     * Marks the message as mediaType 9 with mediaSize 790 and always reports success.
     */
    private boolean handleEmptyMessage()
    {
        this.task.message.mediaType = 9;
        this.task.message.mediaSize = 790L;
        return true;
    }

    /**
     * The ack is built from the attachment hash and the document type digest before the URL is
     * checked, and the URL comes from getName. A rejected URL records BAD_URL the same way
     * validateMedia does, while an accepted one starts a DocumentAckWriter and returns true at
     * once.
     */
    private boolean handleDocument(Packet envelope)
    {
        FileAttachment message = envelope.getMedia();
        byte[] ack = MessageAckBuilder.build(message.getHash(), KeyManager.typeDigest((byte)9)).toBytes();
        String url = message.getName();
        if (!isWhatsAppUrl(url))
        {
            AppUtils.logEntry(-3496133374221992918L, 
                              new Object[] { String.valueOf(url) });
            this.task.stats.resultCode = 0;
            this.task.stats.errorCode = ErrorType.BAD_URL.code;
            return false;
        }
        // The host is rewritten only when PlatformDetector.ashaPlatform is set.
        if (PlatformDetector.ashaPlatform) url = MediaDownloadManager.rewriteHost(url);
        DocumentAckWriter ackWriter = new DocumentAckWriter(this, "document ack writer", url, ack);
        ackWriter.start();
        return true;
    }
}
