/*
 * Collects optional message properties in boxed fields and applies them to a Message in one step.
 * createMessage, or its alias builder, must run first and needs remoteJid, fromMe and messageId;
 * otherwise it throws UnsupportedOperationException, and build returns null until then. build
 * copies each non-null field onto the message and rebuilds the key from the current key fields, so
 * setters may be called before or after createMessage. Many setters are aliases of others, and
 * several fields land on Message fields with different names, so the field comments give each
 * target.
 */
package unnamed;

public final class MessageBuilder {

    /**
     * Created by createMessage and reused by every build call, so repeated builds return the same
     * instance with the fields applied again. A field left null never clears a value already on
     * the message.
     */
    private Message message;

    private String remoteJid;
    private String participant;
    private Boolean fromMe;
    /**
     * Set by setCaption; build copies it to message.caption.
     */
    private String notifyName;
    private String messageId;
    private String body;
    private byte[] data;
    /**
     * Set by setStatus and setEncoding; build copies it to message.dataFormat.
     */
    private Integer status;
    /**
     * Set by setAckState and addCiphertext; build copies it to message.cipher.
     */
    private CipherMessage ackState;
    /**
     * Set by setPlayedState and setSenderKey; build copies it to message.senderKeyCipher.
     */
    private CipherMessage playedState;
    private Integer retryCount;
    private Long timestampMillis;
    /**
     * Set by setMediaType(int); build copies it to message.status, not message.mediaType.
     */
    private Integer mediaType;
    /**
     * Also decides message.group: a non-null value sets group true and is copied to
     * message.priority, while null sets group false.
     */
    private Integer ephemeralDuration;
    /**
     * Set by setFlags and setMediaType(byte); build copies it to message.mediaType.
     */
    private Byte flags;
    private Long expiration;
    /**
     * Set by setCategory and setUrl; build copies it to message.mediaUrl.
     */
    private String category;
    /**
     * batch and priority become message.width and message.height respectively.
     */
    private Integer batch;
    private Integer priority ;
    /**
     * chatJid and senderJid become message.recipientJid and message.senderName respectively.
     */
    private String chatJid;
    private String senderJid;
    /**
     * Set by setQuotedId and setNotifyName; build copies it to message.notifyName.
     */
    private String quotedId;
    /**
     * Set by setMediaUrl and setFileHash; build copies it to message.hash.
     */
    private String mediaUrl;
    /**
     * Copied to message.fileName.
     */
    private String mediaKey;
    /**
     * Copied to message.ephemeral.
     */
    private Boolean broadcast;
    private Double latitude;
    private Double longitude;
    /**
     * Set by setThumbnail(String) and setText; build copies it to message.locationName, separately
     * from thumbnailData.
     */
    private String thumbnail;
    /**
     * Copied to message.forwarded.
     */
    private Boolean starred;
    private String linkedId;
    /**
     * Typed Object, but setExtra only ever stores a byte array here; build copies it to
     * message.mediaInfo.
     */
    private Object extra;
    /**
     * origin, mediaRetry, fileSize, seconds and pageCount are unboxed into message.mediaSource,
     * resent, mediaSize, duration and pageCount respectively.
     */
    private Integer origin;
    private Boolean mediaRetry;
    private Long fileSize;
    private Integer seconds;
    private Integer pageCount;
    private String mimeType;
    /**
     * Set by setHost; copied to message.mediaExtra.
     */
    private String host;
    private byte[] thumbnailData;
    /**
     * Unlike the boxed fields, build always writes this one, so it is false unless setOfflineCount
     * received a non-null value.
     */
    private boolean offline;

    public final MessageBuilder setRemoteJid(String remoteJid) {
        this.remoteJid = remoteJid;
        return this;
    }

    public final MessageBuilder setParticipant(String participant) {
        this.participant = participant;
        return this;
    }

    public final MessageBuilder setFromMe(boolean fromMe) {
        this.fromMe = fromMe ? Boolean.TRUE : Boolean.FALSE;
        return this;
    }

    public final MessageBuilder setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public final MessageBuilder setBody(String body) {
        this.body = body;
        return this;
    }

    public final MessageBuilder setData(byte[] data) {
        this.data = data;
        return this;
    }

    public final MessageBuilder setRetryCount(int retryCount) {
        this.retryCount = new Integer(retryCount);
        return this;
    }

    /**
     * Returns the message status
     */
    public final Integer getStatus() {
        return this.status;
    }
    public final MessageBuilder setStatus(int status)
    {
        this.status = new Integer(status);
        return this;
    }

    public final CipherMessage getAckState() {
        return this.ackState;
    }
    public final MessageBuilder setAckState(CipherMessage ackState)
    {
        this.ackState = ackState;
        return this;
    }

    public final CipherMessage getPlayedState() {
        return this.playedState;
    }
    public final MessageBuilder setPlayedState(CipherMessage playedState)
    {
        this.playedState = playedState;
        return this;
    }

    public final Integer getRetryCount() {
        return this.retryCount;
    }

    /**
     * An int argument such as setMediaType(5) picks this overload and ends up in message.status. A
     * byte-typed argument picks setMediaType(byte) and ends up in message.mediaType.
     */
    public final MessageBuilder setMediaType(int mediaType) {
        this.mediaType = new Integer(mediaType);
        return this;
    }

    public final MessageBuilder setEphemeralDuration(Integer ephemeralDuration) {
        this.ephemeralDuration = ephemeralDuration;
        return this;
    }

    public final MessageBuilder setTimestampMillis(long timestampMillis) {
        this.timestampMillis = new Long(timestampMillis);
        return this;
    }

    public final MessageBuilder setFlags(byte flags) {
        this.flags = new Byte(flags);
        return this;
    }

    public final Byte getFlags() {
        return this.flags;
    }

    public final MessageBuilder setExpiration(long expiration) {
        this.expiration = new Long(expiration);
        return this;
    }

    public final MessageBuilder setCategory(String category) {
        this.category = category;
        return this;
    }

    public final MessageBuilder setBatch(int batch) {
        this.batch = new Integer(batch);
        return this;
    }

    public final MessageBuilder setPriority(int priority) {
        this.priority = new Integer(priority);
        return this;
    }

    public final MessageBuilder setChatJid(String chatJid) {
        this.chatJid = chatJid;
        return this;
    }

    public final MessageBuilder setSenderJid(String senderJid) {
        this.senderJid = senderJid;
        return this;
    }

    public final MessageBuilder setQuotedId(String quotedId) {
        this.quotedId = quotedId;
        return this;
    }

    public final MessageBuilder setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
        return this;
    }

    public final MessageBuilder setMediaKey(String mediaKey) {
        this.mediaKey = mediaKey;
        return this;
    }

    public final MessageBuilder setBroadcast(Boolean broadcast) {
        this.broadcast = broadcast;
        return this;
    }

    public final Boolean getBroadcast() {
        return this.broadcast;
    }

    public final MessageBuilder setLatitude(Double latitude) {
        this.latitude = latitude;
        return this;
    }

    public final MessageBuilder setLongitude(Double longitude) {
        this.longitude = longitude;
        return this;
    }

    public final MessageBuilder setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    public final MessageBuilder setStarred(Boolean starred) {
        this.starred = starred;
        return this;
    }

    public final MessageBuilder setExtra(byte[] extra) {
        this.extra = extra;
        return this;
    }

    /** Creates the message once its key (from, fromMe, id) is known. */
    public final MessageBuilder builder() {
        return createMessage();
    }

    public final MessageBuilder setId(String id) {
        return setMessageId(id);
    }

    public final MessageBuilder setFrom(String from) {
        return setRemoteJid(from);
    }

    /**
     * Same effect as setFromMe.
     */
    public final MessageBuilder setFlag(boolean fromMe) {
        this.fromMe = fromMe ? Boolean.TRUE : Boolean.FALSE;
        return this;
    }

    public final MessageBuilder setTimestamp(long timestamp) {
        return setTimestampMillis(timestamp);
    }

    /** The sender's push name. */
    public final MessageBuilder setNotifyName(String name) {
        return setQuotedId(name);
    }

    /** Whether the message was kept by the server while we were offline. */
    public final MessageBuilder setOfflineCount(Integer offlineCount) {
        // Example: setOfflineCount(0) marks the message offline, because only null counts as
        // absent.
        this.offline = offlineCount != null;
        return this;
    }

    public final MessageBuilder setContent(String text) {
        return setBody(text);
    }

    /** Where the media was taken from: 1 live, 2 library, 3 forwarded. */
    public final MessageBuilder setOrigin(int origin) {
        this.origin = new Integer(origin);
        return this;
    }

    public final MessageBuilder addCiphertext(CipherMessage cipher) {
        return setAckState(cipher);
    }

    public final MessageBuilder setSenderKey(CipherMessage cipher) {
        return setPlayedState(cipher);
    }

    public final CipherMessage getPrimaryCipher() {
        return getAckState();
    }

    public final CipherMessage getSecondaryCipher() {
        return getPlayedState();
    }

    /**
     * Returns flags, the value set through setMediaType(byte), not the int set through
     * setMediaType(int).
     */
    public final Byte getMediaType() {
        return getFlags();
    }

    public final MessageBuilder setMediaType(byte mediaType) {
        return setFlags(mediaType);
    }

    public final Boolean getMediaReasonRetry() {
        return this.mediaRetry;
    }

    public final MessageBuilder setRetryReason(Boolean retry) {
        this.mediaRetry = retry;
        return this;
    }

    /** 1 for raw data, 0 for text. */
    public final Integer getEncoding() {
        // Returns the same boxed value as getStatus, which build writes to message.dataFormat.
        return getStatus();
    }

    public final MessageBuilder setEncoding(int encoding) {
        return setStatus(encoding);
    }

    public final MessageBuilder setUrl(String url) {
        return setCategory(url);
    }

    public final MessageBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    public final MessageBuilder setCaption(String caption) {
        this.notifyName = caption;
        return this;
    }

    public final MessageBuilder setText(String text) {
        return setThumbnail(text);
    }

    public final MessageBuilder setThumbnail(byte[] thumbnail) {
        this.thumbnailData = thumbnail;
        return this;
    }

    public final MessageBuilder setFileSize(long size) {
        this.fileSize = new Long(size);
        return this;
    }

    public final MessageBuilder setSeconds(int seconds) {
        this.seconds = new Integer(seconds);
        return this;
    }

    public final MessageBuilder setPageCount(int pageCount) {
        this.pageCount = new Integer(pageCount);
        return this;
    }

    public final MessageBuilder setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /** The hash of the media file. */
    public final MessageBuilder setFileHash(String hash) {
        return setMediaUrl(hash);
    }

    /**
     * Calling it again replaces the message, so a later build starts from a fresh Message and
     * returns a different instance.
     */
    public final MessageBuilder createMessage() {
        if (remoteJid != null && fromMe != null && messageId != null) {
            this.message = new Message(new MessageKey(remoteJid, fromMe.booleanValue(), messageId));
            return this;
        }
        throw new UnsupportedOperationException("missing required property before instantiating new incoming message");
    }

    public final Message build() {
        if (message == null) {
            return null;
        } else {
            // If a key setter later received null, this check fails and the key set by
            // createMessage is kept. Otherwise the key is rebuilt, so key setters called after
            // createMessage still take effect.
            if (remoteJid != null && fromMe != null && messageId != null) {
                message.key = new MessageKey(remoteJid, fromMe.booleanValue(), messageId);
            }
            if (participant != null) {
                message.participant = participant;
            }
            if (notifyName != null) {
                message.caption = notifyName;
            }
            if (body != null) {
                message.setText(body);
            }
            if (data != null) {
                message.setData(data);
            }

            if (ackState != null) {
                message.cipher = ackState;
            }
            if (playedState != null) {
                message.senderKeyCipher = playedState;
            }
            if (status != null) {
                message.dataFormat = status;
            }
            if (retryCount != null) {
                message.retryCount = retryCount;
            }
            if (mediaType != null) {
                message.status = mediaType;
            }
            if (timestampMillis != null) {
                message.timestamp = timestampMillis;
            }
            if (ephemeralDuration != null) {
                message.group = true;
                message.priority = ephemeralDuration;
            } else {
                message.group = false;
            }

            if (flags != null) {
                message.mediaType = flags;
            }
            if (expiration != null) {
                message.expiration = expiration;
            }

            if (category != null) {
                message.mediaUrl = category;
            }
            if (batch != null) {
                message.width = batch;
            }
            if (priority != null) {
                message.height = priority ;
            }

            if (chatJid != null) {
                message.recipientJid = chatJid;
            }
            if (senderJid != null) {
                message.senderName = senderJid;
            }
            if (quotedId != null) {
                message.notifyName = quotedId;
            }
            if (mediaUrl != null) {
                message.hash = mediaUrl;
            }
            if (mediaKey != null) {
                message.fileName = mediaKey;
            }
            if (broadcast != null) {
                message.ephemeral = broadcast;
            }

            if (latitude != null) {
                message.latitude = latitude;
            }
            if (longitude != null) {
                message.longitude = longitude;
            }

            if (thumbnail != null) {
                message.locationName = thumbnail;
            }
            if (starred != null) {
                message.forwarded = starred;
            }

            if (linkedId != null) {
                message.contactName = linkedId;
            }
            if (extra != null) {
                message.mediaInfo = extra;
            }
            if (origin != null) {
                message.mediaSource = origin.intValue();
            }
            if (mediaRetry != null) {
                message.resent = mediaRetry.booleanValue();
            }
            if (fileSize != null) {
                message.mediaSize = fileSize.longValue();
            }
            if (seconds != null) {
                message.duration = seconds.intValue();
            }
            if (pageCount != null) {
                message.pageCount = pageCount.intValue();
            }
            if (mimeType != null) {
                message.mimeType = mimeType;
            }
            if (host != null) {
                message.mediaExtra = host;
            }
            if (thumbnailData != null) {
                message.thumbnail = thumbnailData;
            }
            message.offline = offline;

            return message;
        }
    }
}
